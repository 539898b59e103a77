package ru.galtatra.common.kis;

/**
 * Связанные EFT-DEMO.KeyInjection.Common Классы.
 */
public abstract class Common {
  /**
   * Идентификаторы  **Data Get Identifier** данных в ответ на команду **INS_GET_DATA**
   */
  public static final short  DGI_PAN         = 0x0101; // PAN (Primary Account Number)
  /**
   * The cast is needed because 0x8000 is above the short range, so the stored value is negative
   * (-32768); the same applies to 0x8010 and 0x9010.
   */
  public static final short  DGI_DES_KEY_MAC = (short)0x8000; // Диверсифицированный ключ MAC
  public static final short  DGI_PIN_BLOCK   = (short)0x8010; // PIN (зашифрованный блок PIN)
  public static final short  DGI_PIN_PARAMS  = (short)0x9010; // PIN (параметры ПИН)

  /**
   * Коды ошибок, присылаемые приложением
   */
  public static final short SW_MEMORY_ERROR = 0x6500;  // Не достаточно памяти для выполнеия команды.
  public static final short SW_SELECTED_FILE_INVALIDATED = 0x6283; // Приложение заблоировано


  /**
   * Xарактеристики состояния кард-апплета
   *
   * +b8: 0-приложение разблокировано, 1- приложение заблокировано
   * +b4: счетччик запросов перегенерации ключей после блокировки приложения
   * +b1: ключи ключи загружены
   * +b0: ПИНы установлены
   *
   */
  public final static byte APP_STATE_INSTALLED         = 0x00;  // После инсталляции, когда аппплет готоо к персонализации
  /**
   * These are low-nibble flags combined with OR: 0x01 | 0x02 = 0x03, which equals
   * APP_STATUS_INITIALIZED.
   */
  public final static byte APP_STATE_PERSONALISED_FLAG = 0x01;  // Флаг установки ПИНов
  public final static byte APP_STATE_KEYSLOADED_FLAG   = 0x02;  // Флаг загрузки ключей
  public final static byte APP_STATE_MASK              = (byte)0x0F;  // Маска состояния
  /**
   * 0x80 needs the byte cast because it is above 127. It lies outside APP_STATE_MASK, so masking
   * with 0x0F drops the blocked flag.
   */
  public final static byte APP_STATE_BLOCKED_FLAG      = (byte)0x80; // Флаг блокировки


  /**
   * Константы Class byte (CLA)
   */
  public final static byte CLA_ISO                   = (byte)0x00;
  public final static byte CLA_PLAIN                 = (byte)0x80;
  /**
   * Differs from CLA_PLAIN only in bit 0x04.
   */
  public final static byte CLA_SECURED               = (byte)0x84;


  /**
   * 0x84 ^ 0x80 = 0x04, which inverts to 0xFB. CLA_SECURED & SM_MASK = 0x80, so the mask turns a
   * secured class byte into CLA_PLAIN.
   */
  public static final byte SM_MASK                   = (byte)~(CLA_SECURED ^ CLA_PLAIN); //Маска шифрования

  /**
   * Константы Instruction byte (INS)
   */
  public final static byte INS_SELECT                = (byte)0xA4;
  public final static byte INS_INITIALIZE_UPDATE     = (byte)0x50;
  public final static byte INS_EXTERNAL_AUTHENTICATE = (byte)0x82;
  public final static byte INS_SET_STATUS            = (byte)0xF0;
  public final static byte INS_GET_STATUS            = (byte)0xF2;
  public final static byte INS_VERIFY                = (byte)0x20;
  public final static byte INS_GET_DATA              = (byte)0xCA;
  public final static byte INS_PUT_DATA              = (byte)0xDA;
  public final static byte INS_STORE_DATA            = (byte)0xE2;
  public final static byte INS_GENERATE_RSA_KEY      = (byte)0xAA;
  public final static byte INS_GET_SIZE_RSA_KEY      = (byte)0xAB;
  public final static byte INS_GET_RSA_KEY           = (byte)0xAC;
  public final static byte INS_GENERATE_RSA_SIGN     = (byte)0xAD;
  public final static byte INS_GENERATE_CERT_REQUEST = (byte)0xAE;

  /**
   * KIS RSA Key types (RSA key types)
   */
  public static final byte PERMANENT_RSA_KEY         = (byte) 0x00; // Постоянный ключ (генерируется при прошивке)
  /**
   * Sent as P1 of INS_GENERATE_RSA_KEY and INS_GET_RSA_KEY.
   */
  public static final byte SESSION_RSA_KEY           = (byte) 0x01; // Сессионный ключ (генерируется при выполнении INS_GENERATE_RSA_KEY)
  public static final byte POS_RSA_KEY               = (byte) 0x02; // ключ ВТ (При пересылке зашифрован сессионным ключом)

  /**
   * KIS RSA Key components (RSA key component types)
   */
  public static final byte RSA_COMPONENT_MODULUS             = (byte) 0x00;
  public static final byte RSA_COMPONENT_PUBLIC_EXPONENT     = (byte) 0x01;
  public static final byte RSA_COMPONENT_PRIVATE_EXPONENT    = (byte) 0x02;

  /**
   * KIS Usage types (Signature command)
   */
  public static final byte GENERATE_SIGNATURE                = (byte) 0x00;
  public static final byte GET_SIGNATURE                     = (byte) 0x01;

  /**
   * KIS verification group constant
   */
  public static final byte PIN_GROUP_UNKNOWN         = 0x00;
  public static final byte PIN_GROUP_INIT            = 0x01;
  public static final byte PIN_GROUP_GENERATE        = 0x02;
  public static final byte MAC_KEY                   = 0x10;

  /**
   * KIS Application states
   */
  public static final byte APP_STATUS_INSTALLED      = 0x00;
  public static final byte APP_STATUS_PERSONALIZED   = 0x01;
  public static final byte APP_STATUS_INITIALIZED    = 0x03;

  /**
   * KIS Data Block types
   */
  public static final byte NOT_LAST_BLOCK            = 0x0;
  public static final byte THE_LAST_BLOCK            = 0x1;



}
