/*
 * Collects every byte written to its output stream in memory and, when getDigest is called, hashes
 * them with SHA-1 under the SHA-1 algorithm identifier.
 */
package ru.galtatra.common.crypto.pkix;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.DigestCalculator;

/**
 * SHA-1 digest calculator, as BcX509ExtensionUtils needs it for key identifiers.
 */
public class Sha1DigestCalculator implements DigestCalculator {
	private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	@Override
	public byte[] getDigest() {
		byte[] data = stream.toByteArray();
		// Emptied before hashing, so bytes written after this call start a new digest instead of
		// adding to all earlier input.
		stream.reset();
		SHA1Digest digest = new SHA1Digest();
		digest.update(data, 0, data.length);
		// getDigestSize is 20 for SHA-1, so the result is always a 20-byte array.
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}
}
