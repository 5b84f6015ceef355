/*
 * Discards every written byte and only feeds it into a digest of the algorithm named in
 * CryptoUtil.HASH, which getCalculatedHash then completes.
 */
package com.dalletra.encmanlite.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * OutputStream that only computes a hash over all written data.
 */
public class HashCheckOutputStream extends OutputStream {

	MessageDigest md = MessageDigest.getInstance(CryptoUtil.HASH);
	
	public HashCheckOutputStream() throws Exception {
		// NOP
	}
	
	@Override
	public void write(int b) throws IOException {
		md.update((byte) b);
	}

	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		md.update(bytes, off, len);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		md.update(bytes, 0, bytes.length);
	}

	@Override
	public void flush() {
		// NOP
	}

	@Override
	public void close() {
		// NOP
	}

	public byte[] getCalculatedHash() {
		// digest() resets the MessageDigest, so a second call covers only the bytes written after
		// the first call.
		return md.digest();
	}
}
