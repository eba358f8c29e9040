package com.renvetro.dna.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pushback stream that replaces ${type.key} tokens with replace(key) as bytes are read.
 * Replacement bytes are not scanned again for tokens.
 */
public abstract class BasePropSubstInputStream extends PushbackInputStream {	
	private static Logger logger = Logger.getLogger(BasePropSubstInputStream.class.getName());
	// a '}' inside a ${type.key} value can be kept by escaping it with '\'
	private static char ESCAPE_CHAR = '\\';
	
	/**
	 * Floor for the pushback capacity. Smaller requested sizes are raised to this.
	 */
	private final static int MIN_LENGTH = 2048;
	private final static int READ_BUFFER_LENGTH = 1024;
	private final String type;
	private boolean print;
	private int bytesToSkip = 0;
	
	public BasePropSubstInputStream(InputStream in, String type) {
		this(in, MIN_LENGTH, type);
	}
	
	public BasePropSubstInputStream(InputStream in, String type, boolean print) {
		this(in, MIN_LENGTH, type, print);
	}

	public BasePropSubstInputStream(InputStream in, int size, String type) {
		this(in, size, type, false);
	}
	
	public BasePropSubstInputStream(InputStream in, int size, String type,  boolean print) {
		// works only with size of at least 2K
		super(in, (size < MIN_LENGTH) ? MIN_LENGTH : size);
		this.type = type;
		this.print = print;
	}
	
	@Override
	public int read() throws IOException {		 
		int r = super.read();		 
		
		// A '$' starts a token unless it is among the replacement bytes still counted by
		// bytesToSkip while the pushback buffer holds data.
		if ((r == '$') && ((pos >= buf.length) || (bytesToSkip <= 0))) {			
			boolean success = false;			 
			r = super.read();							
			if (r == '{') {					
				byte[] typeBuf = new byte[type.length() + 1];				 
				int typeRead = super.read(typeBuf, 0, typeBuf.length);			 
				// The prefix must match byte for byte; for type "dna" that is the 4 bytes "dna.".
				// A short read or a mismatch pushes back the bytes read.
				if ((typeRead == typeBuf.length) && Arrays.equals((type + '.').getBytes(), typeBuf)) {					
					// we have to add enough buffer to read the res, this can be	long!					
					final byte[] buf = new byte[READ_BUFFER_LENGTH];
					
					// Only this one read of up to 1024 bytes is searched for the closing '}'. If
					// the brace is not found there, the token is passed through unchanged.
					int n = super.read(buf, 0, buf.length);
					// find the closing curly of dna command
					int pos = 0;
					boolean found = false;
					while ( pos < n) {
						// A '}' right after the escape character belongs to the key; the escape is
						// removed below.
						if ((buf[pos] == '}') && ((pos == 0) || (buf[pos - 1] != ESCAPE_CHAR))) {
							found = true;
							// remaining part we have to unread
							super.unread(buf, pos + 1, n - pos - 1);
							break;
						}
						pos++;
					}

					if (found) {
						String value = new String(buf, 0, pos);
						value = value.replace("\\}","}");
						// do replacement
						String newVal = null;
						try {
							newVal = replace(value);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Failed to replace property value ["+value+"]", e);
						}
						if (newVal != null) {
							// unread the new value
							byte[] valBytes = newVal.getBytes();
							// set the number of bytes to skip
							bytesToSkip = valBytes.length;
							// unread
							super.unread(valBytes);
							success = true;
						}
					}
					if (!success) {
						// unread everything, including the closing curly if there was one
						super.unread(buf, 0, found ? pos + 1 : pos);
					}
				}
				if (!success && typeRead > 0) {
					// unread only the bytes read: near the end of input that is fewer than typeBuf holds
					super.unread(typeBuf, 0, typeRead);
				}
			}
			// Pushback is last-in first-out: r goes back before '$' so the next reads return '$'
			// and then r.
			if(!success) {
				// unread everything; at the end of input there is no r to unread
				if (r != -1) super.unread(r);
				// we do not have to read ahead
				super.unread('$');
			}
		} else if (r != -1) {
			// Pushing r back lets both paths share the single read, decrement and echo below.
			super.unread(r);
		}
		
		int x = super.read();
		bytesToSkip--;
		if(print && (x != -1)) { System.out.write(x); System.out.flush(); }
		return x;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			// Each byte goes through read(), so bulk reads get the same substitution.
			int ch = read();
			if (ch == -1) {
				// EOF
				return (i == off) ? -1 : i - off;
			}
			b[i] = (byte)ch;
		}
		return len;
	}
	

	@Override
	public void unread(byte[] b, int off, int len) throws IOException {
		ensureCapacity(b.length);
		super.unread(b, off, len);		
	}

	@Override
	public void unread(int b) throws IOException {
		ensureCapacity(1);
		super.unread(b);		
	}

	/**
	 * Grows the buffer at the front when fewer free slots than needed remain, keeping pushed-back
	 * bytes in order at the end. Example: pos 3 and 10 needed grows the buffer by 7, and pos
	 * becomes 10.
	 */
	private void ensureCapacity(int additionalCapacity) {
		int diff = additionalCapacity - pos;
		if (diff > 0 ) {
			byte[] b = new byte[buf.length + diff]; 
			System.arraycopy(buf, 0, b, diff, buf.length);
			buf = b;
			pos += diff;
		}
	}

	protected abstract String replace(String key) throws Exception;

}
