package ru.galtatra.common.smartcard.globalplatform;

/**
 * Holds constants only. Being abstract, it cannot be instantiated.
 */
public abstract class Common
{
	/** @name Data Groups Identfiers **/
	//@{
	/// 0x0101 - Primary Account Number
	public static final short DGI_PAN				= (short) 0x0101;

	/// 0x8000 - DES Crypto Keys for MAC calculation
	public static final short DGI_DES_KEY_MAC		= (short) 0x8000;

	/// 0x8010 - PIN Block
	public static final short DGI_PIN_BLOCK			= (short) 0x8010;

	/// 0x9010 - PIN Params
	public static final short DGI_PIN_PARAMS		= (short) 0x9010;
	//@}


	/** @name Library constants **/
	//@{

	/// APDU response word 0x6500 Memory error
	public static final short SW_MEMORY_ERROR				= (short)0x6500;

	/// APDU response word 0x6283 Selected file invalidated.
	public static final short SW_SELECTED_FILE_INVALIDATED	= (short)0x6283;

	// Applet state FLags
	public static final byte APP_STATE_INSTALLED					= (byte)0x00;
	public static final byte APP_STATE_PERSONALISED_FLAG			= (byte)0x01;
	public static final byte APP_STATE_KEYSLOADED_FLAG				= (byte)0x02;
	/**
	 * APP_STATE_BLOCKED_FLAG (0x80) lies outside this mask, so masking drops it: 0x83 & 0x0F =
	 * 0x03.
	 */
	public static final byte APP_STATE_MASK							= (byte)0x0F;
	public static final byte APP_STATE_BLOCKED_FLAG					= (byte)0x80;

	// GlobalPlatform APDU CLA instruction bytes
	public static final byte CLA_ISO 		= (byte)0x00;	///< ISO/IEC 7816-4 compliant command
	/**
	 * GetData, GetStatus, SetStatus, StoreData and DeletePackage build their headers with this
	 * CLA. The secure channel then prepares the final command.
	 */
	public static final byte CLA_PLAIN		= (byte)0x80;	///< GlobalPlatform command without secure messaging
	public static final byte CLA_SECURED	= (byte)0x84;	///< GlobalPlatform command with secure messaging
	/**
	 * Clearing bit 0x04 turns the secured CLA back into the plain one: 0x84 & 0xFB = 0x80.
	 */
	public static final byte SM_MASK		= (byte)0xFB;	///<  (CLA_SECURED & SM_MASK) == CLA_PLAIN

	/** @name Supported GlobalPlatform APDU INS instruction bytes **/
	//@{
	public static final byte INS_SELECT = (byte)0xA4;	///< SELECT
	/**
	 * GlobalPlatformApi.Authenticate sends INITIALIZE UPDATE first, then EXTERNAL AUTHENTICATE
	 * with the parsed response.
	 */
	public static final byte INS_INITIALIZE_UPDATE = (byte)0x50;	///< INITIALIZE UPDATE
	public static final byte INS_EXTERNAL_AUTHENTICATE = (byte)0x82;	///< EXTERNAL AUTHENTICATE
	public static final byte INS_SET_STATUS = (byte)0xF0;	///< SET STATUS
	public static final byte INS_GET_STATUS = (byte)0xF2;	///< GET STATUS
	public static final byte INS_VERIFY = (byte)0x20;	///< VERIFY
	public static final byte INS_GET_DATA = (byte)0xCA;	///< GET DATA
	public static final byte INS_PUT_DATA = (byte)0xDA;	///< PUT DATA
	public static final byte INS_STORE_DATA = (byte)0xE2;	///< STORE DATA
	public static final byte INS_PUT_KEY = (byte)0xD8;	///< PUT KEY
	public static final byte INS_DELETE = (byte)0xE4;	///< DELETE
	public static final byte INS_INSTALL = (byte)0xE6;	///< INSTALL
	public static final byte INS_LOAD =  (byte)0xE8;	///< LOAD
	public static final byte INS_GENERATE_RSA_KEY =  (byte)0xAA; ///< GENERATE RSA KEY
	public static final byte INS_GET_RSA_KEY =  (byte)0xAC; ///< GET RSA PUBLIC KEY
	public static final byte INS_GENERATE_CERT_REQUEST =  (byte)0xAE; ///< GENERATE CERT REQUEST
	//@}

	/** @name Key Types **/
	//@{
	public static final byte SESSION_RSA_KEY =  (byte)0x01;
	public static final byte POS_RSA_KEY =  (byte)0x02;
	//@}


	/** @name Key Components **/
	//@{
	public static final byte RSA_COMPONENT_MODULUS =  (byte) 0x00;
	public static final byte RSA_COMPONENT_PUBLIC_EXPONENT =  (byte) 0x01;
	public static final byte RSA_COMPONENT_PRIVATE_EXPONENT =  (byte) 0x02;
	//@}

	/** @name PIN Groups **/
	//@{
	/// Групп не определена
	public static final byte PIN_GROUP_UNKNOWN 		= (byte)0;
	/// Инициализация
	public static final byte PIN_GROUP_INIT 		= (byte)1;
	/// Генерация транзакционного PIN
	public static final byte PIN_GROUP_GENERATE 	= (byte)2;
	//@}

	/** @name Allowed DES Key types **/
	//@{
	/// MAC key to use in C-MAC secure messaging
	public static final byte MAC_KEY 			= 0x10;		// bits: 00010000
	//@}


	/** @name Various **/
	//@{

	/// Possible Cardlet Status values
	public static final byte APP_STATUS_INSTALLED			= 0;
	public static final byte APP_STATUS_PERSONALIZED		= 1;
	/**
	 * 3 has the same bits as APP_STATE_PERSONALISED_FLAG | APP_STATE_KEYSLOADED_FLAG. The value 2
	 * is not one of these status values.
	 */
	public static final byte APP_STATUS_INITIALIZED			= 3;

	/**
	 * The two block markers are 0 and 1, not the 0x80 P1 bit that StoreData sets for the last
	 * block.
	 */
	public static final byte NOT_LAST_BLOCK = (byte)0;
	public static final byte THE_LAST_BLOCK = (byte)1;
	//@}
}
