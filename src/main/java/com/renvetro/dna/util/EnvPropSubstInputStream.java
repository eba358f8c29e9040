/*
 * Supplies the base substitution stream with the type tag "env" and a replace hook that treats
 * each value as a name to look up. The constructors only forward their arguments with that tag.
 */
package com.renvetro.dna.util;

import java.io.InputStream;

/**
 * Property substitution input stream with environmental variable substitution capabilities
 */
public class EnvPropSubstInputStream extends BasePropSubstInputStream {
	private static final String TYPE = "env";

	public EnvPropSubstInputStream(InputStream in, int size) {
		super(in, size, TYPE);
	}

	public EnvPropSubstInputStream(InputStream in, int size, boolean print2stdErr) {
		super(in, size, TYPE, print2stdErr);
	}

	public EnvPropSubstInputStream(InputStream in, boolean print2stdErr) {
		super(in, TYPE, print2stdErr);
	}

	public EnvPropSubstInputStream(InputStream in) {
		super(in, TYPE);
	}

	/**
	 * Returns null when neither a system property nor an environment variable has that name.
	 */
	@Override
	protected String replace(String value) {
		// system property first, otherwise environment variable
		return System.getProperty(value, System.getenv(value));
	}
}
