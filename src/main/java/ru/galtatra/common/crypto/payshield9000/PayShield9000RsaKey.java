package ru.galtatra.common.crypto.payshield9000;

/**
 * Класс, который используется для описания ключей
 * из HSM Thales PayShield 9000.
 */
public class PayShield9000RsaKey {

	/**
	 * Список возможных режимов использования ключей 
	 * из HSM Thales PayShield 9000.
	 */
	public IPayShield9000.RsaKeyUsage KeyUsage;

	/**
	 * Используемый метод кодирования публичного ключа.
	 */
	public IPayShield9000.PublicKeyEncodingRule EncodingRule;

	/**
	 * Публичная экспонента ключа.
	 */
	public byte[] PublicKey;

	/**
	 * Закрытая экспонента ключа.
	 */
	public byte[] PrivateExponent;
	
	/**
	 * Defaults allow both signature and key-management use, with two's-complement public key
	 * encoding. The key material stays null until assigned.
	 */
	public PayShield9000RsaKey() {
		KeyUsage = IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT;
		EncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;
	}
}
