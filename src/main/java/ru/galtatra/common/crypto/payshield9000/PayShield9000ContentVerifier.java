/*
 * Bouncy Castle ContentVerifier backed by the HSM. Data is written into an in-memory buffer, and
 * verify sends it with the signature and the LMK-encrypted public key to hsm.RsaSignatureValidate,
 * using a hash algorithm derived from the configured AlgorithmIdentifier. Either constructor fixes
 * that identifier; the second resolves a name such as "SHA256withRSA" through the default finder.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Служит для верификации цифровой подписи на указанных данных, с помощью открытого RSA ключа,
 * зашифрованного под LMK. Для создания цифровой подписи используйте класс {@link PayShield9000ContentSigner}. 
 */
public class PayShield9000ContentVerifier implements ContentVerifier {
	private final static Logger LOG = LoggerFactory.getLogger(PayShield9000ContentVerifier.class);
	
	private final IPayShield9000 hsm;
	private final AlgorithmIdentifier algorithm;
	private final byte[] publicKey;
	private final ByteArrayOutputStream output;

	public PayShield9000ContentVerifier(IPayShield9000 hsm, AlgorithmIdentifier algorithm, byte[] publicKey) {
		this.hsm = hsm;
		this.algorithm = algorithm;
		this.publicKey = publicKey;
		this.output = new ByteArrayOutputStream();
	}
	
	public PayShield9000ContentVerifier(IPayShield9000 hsm, String algorithm, byte[] publicKey) {
		this.hsm = hsm;
		SignatureAlgorithmIdentifierFinder f = new DefaultSignatureAlgorithmIdentifierFinder();
		this.algorithm = f.find(algorithm);
		this.publicKey = publicKey;
		this.output = new ByteArrayOutputStream();
	}
	
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithm;
	}

	@Override
	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public boolean verify(byte[] signature) {
		try {
			SignatureAlgorithmIdentifierFinder f = new DefaultSignatureAlgorithmIdentifierFinder();
			IPayShield9000.HashAlgorithm hashAlg;
			// Matching is by algorithm OID only, with parameters ignored; an identifier other than
			// MD5withRSA, SHA1withRSA or SHA256withRSA throws here and ends as false.
			if (this.algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("MD5withRSA").getAlgorithm().getId())) {
				hashAlg = IPayShield9000.HashAlgorithm.MD5;
			} else if (this.algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("SHA1withRSA").getAlgorithm().getId())) {
				hashAlg = IPayShield9000.HashAlgorithm.SHA_1;
			} else if (this.algorithm.getAlgorithm().getId().equalsIgnoreCase(f.find("SHA256withRSA").getAlgorithm().getId())) {
				hashAlg = IPayShield9000.HashAlgorithm.SHA_256;
			} else {
				throw new Exception("Signature algorithm is not supported!");
			}

			// Success is judged only by this call returning without an exception.
			hsm.RsaSignatureValidate(output.toByteArray(), signature, this.publicKey, hashAlg);
			
			return true;
		} catch (Exception e) {
			LOG.error("verify error", e);
			return false;
		}
	}
}
