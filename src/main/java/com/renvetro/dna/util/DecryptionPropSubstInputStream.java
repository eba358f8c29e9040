/*
 * Supplies the base substitution stream with the type tag "decrypt" and a replace hook that passes
 * each value to SmartCryption.decryptText. All four constructors only forward their arguments with
 * that tag, with or without a size and the print2stdErr flag.
 */
package com.renvetro.dna.util;

import com.renvetro.get.common.util.SmartCryption;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Property substitution input stream with property decryption capabilities
 */
public class DecryptionPropSubstInputStream extends BasePropSubstInputStream {
	private static final String TYPE = "decrypt";
	private static Logger logger = Logger.getLogger(DecryptionPropSubstInputStream.class.getName());

	public DecryptionPropSubstInputStream(InputStream in, int size) {
		super(in, size, TYPE);
	}

	public DecryptionPropSubstInputStream(InputStream in, int size, boolean print2stdErr) {
		super(in, size, TYPE, print2stdErr);
	}

	public DecryptionPropSubstInputStream(InputStream in, boolean print2stdErr) {
		super(in, TYPE, print2stdErr);
	}

	public DecryptionPropSubstInputStream(InputStream in) {
		super(in, TYPE);
	}

	@Override
	protected String replace(String value) {
		try {
			return SmartCryption.decryptText(value);
		} catch (Exception ex) {
			// the value itself may be sensitive, so it is not logged
			logger.log(Level.SEVERE, "Failed to decrypt value", ex);
		}

		// Reached only when decryption throws. The value is then returned as given instead of
		// failing the read, so a value that cannot be decrypted passes through unchanged.
		return value;
	}
}
