package com.rentenex.maxjlibs.hash;

/**
 * Error in the set-up of a hash table (an invalid memory type, too many tables on one host stream).
 */
public class MaxHashException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so builders need not declare it.
	 */
	public MaxHashException(String message) {
		super(message);
	}
}
