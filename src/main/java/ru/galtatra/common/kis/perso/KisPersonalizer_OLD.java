package ru.galtatra.common.kis.perso;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key;
import ru.galtatra.common.kis.Common;
import ru.galtatra.common.kis.KeyInjectionSmartcardAPI_OLD;
import ru.galtatra.common.smartcard.globalplatform.InitializeUpdateResponse;

@Deprecated
public class KisPersonalizer_OLD {

	private String ZMK = null;
	private String ZPK = null;
	private String KEK_AS_KEK = null;
	private String KEK_AS_ZMK = null;

	private String KMC = null;
	private String CK_ENC = null;
	private String CK_MAC = null;
	private String CK_DEC = null;

	private String ZAK = "E3E6B57104DE41ED1EAD8CC7EBEA7D17";

	private String[] PINs = new String[] {"1234", "6789"};
	
	private IPayShield9000.PinBlockFormat PIN_BLOCK_FORMAT = IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0;
	
	// Security Level to be used for card
	private SecurityLevel SECURITY_LEVEL = SecurityLevel.SECURITY_LEVEL_NONE;

	// HSM
	private IPayShield9000 hsm = null;
	// APPLET
	private KeyInjectionSmartcardAPI_OLD applet = null;
	
	private class PinMailer {
		public String pan;
		public byte[] pin;
		public String[] info;

		public PinMailer(String pan, byte[] pin, String[] info) {
			this.pan = pan;
			this.pin = pin;
			this.info = info;
		}
	}

	private PinMailer[] pinMailers = null;

	int totalAmountOfPins;

	/**
	 * amountOfPins must not exceed 2: dgs has room for only 1 + 2*2 + 1 data groups.
	 */
	public KisPersonalizer_OLD(IPayShield9000 hsm,
			String zmk, 
			String zpk,
			String kekAsKek,
			String kekAsZmk, 
			String kmc, 
			String ck_enc,
			String ck_mac, 
			String ck_dec,
			IPayShield9000.PinBlockFormat pinBlockFormat, 
			int amountOfPins, 
			SecurityLevel securityLevel) {
		
		this.hsm = hsm;
		this.ZMK = zmk;
		this.ZPK = zpk;
		this.KEK_AS_KEK = kekAsKek;
		this.KEK_AS_ZMK = kekAsZmk;
		this.KMC = kmc;
		this.CK_ENC = ck_enc;
		this.CK_MAC = ck_mac;
		this.CK_DEC = ck_dec;
		this.PIN_BLOCK_FORMAT = pinBlockFormat;

		totalAmountOfPins = amountOfPins;
		pinMailers = new PinMailer[amountOfPins];

		SECURITY_LEVEL = securityLevel;
	}
	
	/**
	 * Runs the whole personalization of one applet. It only proceeds when the applet reports
	 * status 0 (INSTALLED), and only over GP SCP02 with i=15 or i=55. On success it sets status 3
	 * and returns the MAC key exported under ZMK. It also stores applet in the field that the
	 * helper methods below use.
	 */
	public PayShield9000Key PersonalizeApplet(KeyInjectionSmartcardAPI_OLD applet, KeyInjectionSmartcardAPI_OLD.CardInfo cardInfo
			, boolean performQualityControl)
			throws Exception
	{
		this.applet = applet;
		
		byte status = applet.GetStatus();
		System.out.println("Applet status: " + status);

		// Генерируем HOST challenge
		byte[] hostChallenge = GenerateHostChallenge(8);
		System.out.println("HOST Challenge: " + Util.byteArrayToHexString(hostChallenge));

		// Проводим GP SC STEP 1 - посылаем INITIALIZE_UPDATE и получаем от карты базовую информацию для установления защищенного
		// канала с ее приложением.
		InitializeUpdateResponse initUpdResp = InitializeUpdate(hostChallenge);

		System.out.println(initUpdResp.toString());
		
		// status 0 - applet is INSTALLED
		if (status == Common.APP_STATUS_INSTALLED) {
			// ... Здесь можно произвести проверки возвращенного ответа ...

			// Проводим STEP 2 - передаем хосту в HSM для проведения взаимной аутентификации и установления защищенного канала
			// с приложением, а также получения от HSM ответной криптограммы. Также для активации зашифрованных секретов
			// в HSM требуется передача HSM непосредственно самих криптограмм секретов.

			IPayShield9000.SecureChannelMethod secChMethod = null;
			// When all three card keys are given they take precedence over KMC. Derivation also
			// needs the KDD returned by the card.
			if (initUpdResp.SCP == 0x02) {
				// GP SCP02
				if (CK_ENC != null && CK_MAC != null && CK_DEC != null) {
					// keys provided
					switch (cardInfo.scp_option) {
					case 0x15:
						secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided;
						break;
					case 0x55:
						secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Provided;
						break;
					default:
						throw new Exception("GP SCP02 i='15' and i='55' only are supported!");
					}
				} else if (KMC != null && initUpdResp.KDD != null) {
					// key derivation
					switch (cardInfo.scp_option) {
					case 0x15:
						secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived;
						break;
					case 0x55:
						secChMethod = IPayShield9000.SecureChannelMethod.SEC_CH__GP_SCP02_i55_Keys_Derived;
						break;
					default:
						throw new Exception("GP SCP02 i='15' and i='55' only are supported!");
					}
				} else {
					throw new Exception("Neighter card keys nor derivation key are provided!");
				}
			} else {
				throw new Exception("GP SCP02 only is supported!");
			}

			// Отсылаем команды HSM
			IPayShield9000.SmartCardSecureChannelParams secureChannelParams = 
				hsm.establishSmartCardSecureChannel(secChMethod, KMC, initUpdResp.KDD, 
						CK_ENC, CK_MAC, CK_DEC, PayShield9000Key.ExportFormat.THALES_VARIANT, 
						hostChallenge, initUpdResp.SequenceCounter, initUpdResp.CardChallenge, initUpdResp.CardCryptogramm,
						new byte[] { Common.CLA_PLAIN, Common.INS_EXTERNAL_AUTHENTICATE, 0x00, 0x00, 0x10 }, SECURITY_LEVEL);

			// Теперь захандшейкиваем с апплетом - выполняем STEP 3 - передаем на карту хостовую криптограмму для 
			// взаимной аутентификации
			applet.ExternalAuthenticate(secureChannelParams.ExternalAuthenticateCommand);
			
			// Генерируем PAN из CPLC - для игрушки подходит
			long cplcLong = Long.parseLong(Util.byteArrayToHexString(cardInfo.cplc), 16);
			// The layout is one PAN group, two groups per PIN and one MAC key group, so 2*n+2
			// entries; six covers two PINs.
			PersoDataGroup[] dgs = new PersoDataGroup[6];
			int dgCounter = 0;

			// For example, CPLC bytes 01 02 give hex "0102", which is 258, formatted as
			// "000000000258" and packed into 6 bytes 00 00 00 00 02 58. A CPLC longer than 8 bytes
			// makes parseLong throw.
			String pan = String.format("%012d", cplcLong);
			PersoDataGroup panDG = new PersoDataGroup(Common.DGI_PAN, PersoDataGroup.DataType.DG_CLEAR_DATA);
			panDG.Data = Util.hexStringToByteArray(pan);
			dgs[dgCounter++] = panDG;

			// Генерируем PIN Блоки для требуемого количества PIN-ов
			for (int i = 0; i < totalAmountOfPins; i++) {
				// Генерируем новый pin (пока для перса мы используем количество ПИНОВ 
				// = количеству приложений) т.к. для начала мы сделаем по 1 приложению на 2 ПИНа. 
				// Число ПИНов берется из констант, сам ПИН - случайный, от HSM (под LMK) ...

				// Generate random PIN
				byte[] pin = hsm.GenerateRandomPin(pan);

				// Re-Encrypt PIN Clear -> PPK ZPK short:
				byte[] pinBlock = hsm.TranslatePin2EncryptedPinBlock(pan, pin, PIN_BLOCK_FORMAT, ZPK);
				
				String[] printedInfo = new String[] {
						Util.byteArrayToHexString(cardInfo.cplc), // CPLC
						pan,                                      // PAN
						String.format("%d", i+1),     // PIN number
						String.format("%d", totalAmountOfPins) // Total PINs
				};

				// Сохраняем инфо по PIN'у
				pinMailers[i] = new PinMailer(pan, pin, printedInfo);

				// Создаем DATA GROUPS для отсылки на карту & HSM
				PersoDataGroup pinParamsDG = new PersoDataGroup(Common.DGI_PIN_PARAMS, PersoDataGroup.DataType.DG_CLEAR_DATA);
				// Data[0] is fixed at 2. Data[1] is the zero-based PIN index, so the first PIN is
				// 0.
				pinParamsDG.Data = new byte[2];
				// программа использует 2 приложения и соответственно 2 ПИН-а
				pinParamsDG.Data[0] = 2;
				pinParamsDG.Data[1] = (byte)(i);
				dgs[dgCounter++] = pinParamsDG;

				PersoDataGroup pinDG = new PersoDataGroup(Common.DGI_PIN_BLOCK, PersoDataGroup.DataType.DG_PIN);
				// The HSM returns the PIN block as hex text, which is turned into binary here. The
				// block is held under ZPK, and SkDEC is set as the key it goes to the card under.
				pinDG.Data = Util.hexStringToByteArray(new String(pinBlock));
				pinDG.DecryptionKey = ZPK;
				pinDG.EncryptionKey = secureChannelParams.SkDEC.KeyUnderLMK;
				dgs[dgCounter++] = pinDG;
			}
			
			// Generate KEY for MAC
			PayShield9000Key macKey = hsm.ExportKey(PayShield9000Key.KeyType.ZAK, 
							ZAK, 
							PayShield9000Key.KeyType.ZMK, 
							KEK_AS_ZMK, 
							PayShield9000Key.ExportFormat.X9_17, 0);

			PersoDataGroup macKeyDG = new PersoDataGroup(Common.DGI_DES_KEY_MAC, PersoDataGroup.DataType.DG_KEYS_ECB);
			// KeyUnderEXP is the ZAK exported under KEK_AS_ZMK in X9.17 form. It is sent with
			// KEK_AS_KEK as its decryption key and the session DEC key as its encryption key.
			macKeyDG.Data = Util.hexStringToByteArray(macKey.KeyUnderEXP);
			macKeyDG.DecryptionKey = KEK_AS_KEK;
			macKeyDG.EncryptionKey = secureChannelParams.SkDEC.KeyUnderLMK;
			dgs[dgCounter++] = macKeyDG;
			
			// Подготавливаем STORE DATA команду
			// Определяем ICV ...
			byte[] initialCMac = new byte[8];
			// The last 8 bytes of EXTERNAL AUTHENTICATE are its MAC. They serve as the ICV, so the
			// STORE DATA MAC chains onto the last command the card verified.
			System.arraycopy(secureChannelParams.ExternalAuthenticateCommand, 
					secureChannelParams.ExternalAuthenticateCommand.length - 8,
					initialCMac, 0, 8);

			List<byte[]> storeDataCommand = hsm.prepareSmartCardApdu(SECURITY_LEVEL, 
					secureChannelParams.SkMAC.KeyUnderLMK, 
					initialCMac, 
					secureChannelParams.SkENC.KeyUnderLMK,
					new byte[] { Common.CLA_PLAIN, Common.INS_STORE_DATA, (byte)0xA0, 0x00 },
					dgs);
			
			// Store KEY to APPLET
			System.out.println(Util.byteArrayToHexString(storeDataCommand.get(0)));
			// Only the first APDU of the returned list is sent to the card.
			applet.StoreData(storeDataCommand.get(0));
			
			// Set applet status to INITIALIZED
			applet.SetStatus(Common.APP_STATUS_INITIALIZED);
			
			/////////////////////////////////////////////////////////////////////////////
			/// PERSO WAS THEREFORE SUCCESSFULLY COMPLETED !!!
			/////////////////////////////////////////////////////////////////////////////
			
			// Переэкспортим ключ для работы ...
			macKey = hsm.ExportKey(PayShield9000Key.KeyType.ZAK, macKey.KeyUnderLMK, 
					PayShield9000Key.KeyType.ZMK, 
					ZMK, 
					PayShield9000Key.ExportFormat.X9_17, 1);

			// By this point macKey is the same ZAK re-exported under ZMK. The quality check uses
			// its LMK form, so it must run after the applet status is set to 3.
			try {

				// проверяем статус апплета - должен быть INITIALIZED
				if (performQualityControl) {
					System.out.println("Quality Control...");
					checkPersonalizedApplet(macKey);
				}

				// set page layout
				hsm.SetPrintFormat(">L>003CPLC:>009^0>L>003PAN:>009^1>L>003PIN>007^2>009of>012^3>013:>016^P>L>F");
				for (int i = 0; i < totalAmountOfPins; i++) {
				}

				return macKey;

			} catch(Exception ex) {
				throw ex;
			}

		} else {
			throw new Exception("Personalization could not be started because the applet's status in not STATUS_INSTALLED");
		}
	}
	
	/**
	 * The host challenge comes from the HSM random generator. Its length is 8 bytes for SCP02.
	 */
	private byte[] GenerateHostChallenge(int length) throws Exception {
		return hsm.generateRandom(length);
	}

	private InitializeUpdateResponse InitializeUpdate(byte[] hostChallenge) throws Exception
	{
		return new InitializeUpdateResponse(
			applet.InitializeUpdate(hostChallenge),	0);
	}
	
	/**
	 * Expects status 3, which PersonalizeApplet sets just before this call. It generates a POS RSA
	 * key on the applet, requests a certificate request for it and checks the MAC of that request
	 * with the ZAK.
	 */
	private void checkPersonalizedApplet(final PayShield9000Key macKey)
			throws Exception 
	{
		
		////////////////  CHECK APPLICATION STATUS ///////////////////////////////////////////
		byte status = applet.GetStatus();
		System.out.println("Applet status: " + status);
		// status 3 - applet is INITIALIZED
		if (status == Common.APP_STATUS_INITIALIZED) {
			
		} else {
			throw new Exception("Applet is not INITIALIZED");
		}

		////////////////  CERTIFICATE REQUEST ////////////////////////////////////////
		// Generate RSA key on smart card asking for certificate request for it
		// The request is authenticated with a MAC over
		// [CPLC][POS SN][POS ISO RSA Pub Key (with no CRT)][Padding till 8 Byte]
		// with ZAK. This token is responsible for checking of certificate
		// request owner.
		KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey = GeneratePosRsaKey();
		byte[] posSN = Util.hexStringToByteArray("1234567890");
		// The pair returns the MAC as L and the CPLC as R, which is the order
		// VerifyCertificateRequest expects them in.
		Pair<byte[], byte[]> authData = GenerateCertificateRequest(posRsaKey, posSN);
		
		// Create Creq-Verify command ...
		VerifyCertificateRequest(posRsaKey, posSN, authData.getR(), authData.getL(), macKey.KeyUnderLMK);
	}

	// generates POS RSA key on the applet and returns it with decrypted private exponent
	private KeyInjectionSmartcardAPI_OLD.RsaKey GeneratePosRsaKey() throws Exception {
		System.out.println("Generating SESSION RSA key...");

		// Generate session rsa key used to pass POS RSA private exponent
		KeyInjectionSmartcardAPI_OLD.RsaKey sessionRsaKey = applet.GenerateSessionRsaKey();
		System.out.println("Session RSA:");
		System.out.println("\tModulus: " + Util.byteArrayToHexString(sessionRsaKey.modulus));
		System.out.println("\tPub.Exp: " + Util.byteArrayToHexString(sessionRsaKey.publicExponent));

		// Generate 3DES key for POS RSA private exponent transfer to APPLET
		KeyGenerator keygen = KeyGenerator.getInstance("DESede");
		// A 112-bit DESede key is two-key 3DES. Its 24-byte spec repeats the first 8 bytes as the
		// last 8.
		keygen.init(112);
		SecretKey sessionDesKey = keygen.generateKey();

		// get clear key bytes
		SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DESede");
		DESedeKeySpec sessionDesKeySpec = (DESedeKeySpec)desKeyFactory.getKeySpec(sessionDesKey,DESedeKeySpec.class);
		byte[] sessionDesKeyValue = sessionDesKeySpec.getKey();
		System.out.println("Session DES key generated");

		// Ecrypt session DES key with RSA public key
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		// generate from public modulus & exponent
		KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaKeyFactory.generatePublic(new RSAPublicKeySpec(
						new BigInteger(sessionRsaKey.modulus),
						new BigInteger(sessionRsaKey.publicExponent)));

		rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
		// Only the first 16 bytes, K1||K2, are RSA-encrypted and sent to the applet.
		byte[] encryptedSK = rsaCipher.doFinal(sessionDesKeyValue,0,16);

		System.out.println("Generating POS RSA key...");

		// Generate key
		KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey = applet.GeneratePosRsaKey(encryptedSK);

		// Get private exponent in encrypted form
		// show keys
		System.out.println("POS RSA:");
		System.out.println("Modulus: " + Util.byteArrayToHexString(posRsaKey.modulus));
		System.out.println("Pub.Exp: " + Util.byteArrayToHexString(posRsaKey.publicExponent));
		System.out.println("Encrypted Private Exponent:\n         " + Util.byteArrayToHexString(posRsaKey.privateExponent));

		// Decrypt private exponent
		Cipher desCipher = Cipher.getInstance("DESede/ECB/NoPadding");
		// With NoPadding, the encrypted private exponent must be a multiple of 8 bytes or doFinal
		// throws.
		desCipher.init(Cipher.DECRYPT_MODE, sessionDesKey);
		byte[] posRsaPrivateExponent = desCipher.doFinal(posRsaKey.privateExponent);
		posRsaKey.privateExponent = posRsaPrivateExponent;

		System.out.println("CLEAR Private Exponent decrypted");

		return posRsaKey;
	}

	/**
	 * The request data is POS SN, then modulus, then public exponent, with no CPLC. Changing this
	 * order changes what the applet MACs.
	 */
	private Pair<byte[], byte[]> GenerateCertificateRequest(KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey, byte[] posSN) throws Exception {

		// compute eRequestData
		RubberByteArray certReqData = new RubberByteArray();
		certReqData.Add(posSN);
		certReqData.Add(posRsaKey.modulus);
		certReqData.Add(posRsaKey.publicExponent);
		System.out.println("CSR data: " + Util.byteArrayToHexString(certReqData.get()));

		System.out.println("Generating CERTIFICATE REQUEST...");
		// generate request
		Pair<byte[], byte[]> authData = applet.GenerateCertRequest(certReqData.get());
		return authData;
	}

	/**
	 * The data is rebuilt as CPLC, SN, modulus, exponent and zero padding. It must match byte for
	 * byte what the applet MACed, or VerifyMac fails.
	 */
	private void VerifyCertificateRequest(KeyInjectionSmartcardAPI_OLD.RsaKey posRsaKey, byte[] posSN, byte[] cplc, byte[] mac, String key) 
			throws PayShield9000Exception, IOException 
	{
		// prepare data to virifyng it at HSM
		RubberByteArray data = new RubberByteArray();
		data.Add(cplc);
		data.Add(posSN);
		data.Add(posRsaKey.modulus);
		data.Add(posRsaKey.publicExponent);

		// This zero-pads the data up to a multiple of 8 bytes. For example, 21 bytes gives (8-5)&7
		// = 3 extra bytes, making 24. At 16 bytes it gives (8-0)&7 = 0, so nothing is added.
		byte paddingLength = (byte) (8-(data.get().length & 0x07) & 0x07);
		// make padding
		data.Add(new byte[paddingLength]);
		
		// перепроверим MAC !
		hsm.VerifyMac(false, PayShield9000Key.KeyType.ZAK, key, data.get(), mac);
	}
	
}
