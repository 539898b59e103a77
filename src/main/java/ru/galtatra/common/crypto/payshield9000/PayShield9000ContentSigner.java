/*
 * Adapts the HSM to Bouncy Castle's ContentSigner. The constructor fixes the signature
 * AlgorithmIdentifier from the hash choice, and callers write the data to be signed into an
 * in-memory buffer. getSignature then hands all buffered bytes, with the LMK-encrypted private
 * key, to hsm.RsaSignatureCalculate.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Служит для формирования цифровой подписи на указанных данных, с помощью закрытого RSA ключа,
 * зашифрованного под LMK. Для верификации цифровой подписи используйте класс {@link PayShield9000ContentVerifier}.
 */
public class PayShield9000ContentSigner implements ContentSigner {
	private final static Logger LOG = LoggerFactory.getLogger(PayShield9000ContentSigner.class);
	
	private final IPayShield9000 hsm;
	private final IPayShield9000.HashAlgorithm hashAlg;
	private final AlgorithmIdentifier algorithm;
	private final byte[] privateKey;
	private final ByteArrayOutputStream output;

	public PayShield9000ContentSigner(IPayShield9000 hsm, IPayShield9000.HashAlgorithm hashAlg, byte[] privateKeyEncrypted) {
		this.hsm = hsm;
		this.hashAlg = hashAlg;
		// Only MD5, SHA-1 and SHA-256 map to an RSA identifier; any other HashAlgorithm value
		// stops construction with SecurityException, and a null hashAlg makes the switch throw
		// NullPointerException.
		switch (hashAlg) {
			case MD5:
				this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("MD5withRSA");
				break;
			case SHA_1:
				this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
				break;
			case SHA_256:
				this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
				break;
			default:
				throw new SecurityException("Signature algorithm is not supported!");
		}
		this.privateKey = privateKeyEncrypted;
		// The buffer is never reset, so a later getSignature call, or further writes, would cover
		// everything written so far; use one instance per signature.
		this.output = new ByteArrayOutputStream();
	}
	
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return this.algorithm;
	}

	@Override
	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public byte[] getSignature() {
		try {
			return hsm.RsaSignatureCalculate(output.toByteArray(), privateKey, hashAlg);
		} catch (Exception e) {
			// Any HSM failure is logged and ends the build that asked for the signature.
			LOG.error("getSignature error", e);
			throw new RuntimeOperatorException("exception obtaining signature: " + e.getMessage(), e);
		}
	}
}
