package ru.galtatra.common.crypto.payshield9000;

/**
 * Класс, который используется для описания ключей и способов их экспорта к внешней системе
 * из HSM Thales PayShield 9000.<br> 
 * В частности, список возможных типов ключей: 
 * <ul>
 * <li>ZMK (Zone Master Key) </li>
 * <li>ZEK (Zone Encryption Key)</li>
 * <li>ZAK (Zone Authentication Key)</li>
 * <li>ZPK (Zone PIN Key)</li>
 * <li>TMK (Terminal Master Key)</li>
 * <li>TEK (Terminal Encryption Key)</li>
 * <li>TAK (Terminal Authentication Key)</li>
 * </ul>
 */
public class PayShield9000Key {
	/**
	 * Данный перечислитель возможных типов для локальных мастер ключей Шлюзов (ZMK, ZEK, ZAK, ZPK) 
	 * поддерживаемых модулем HSM Thales PayShield 9000.
	 */
	public static enum KeyType {		
		/**
		 * Тип ключа не определен
		 */
		NONE,
		
		/**
		 * Мастер ключ Зоны для транспортировки других ключей
		 */
		ZMK,
		
		/**
		 * Рабочий ключ Зоны для шифрования данных
		 */
		ZEK,
		
		/**
		 * Рабочий ключ Зоны для аутентификации сообщений
		 */
		ZAK,
		
		/**
		 * Рабочий ключ Зоны для шифрования PIN-блока
		 */
		ZPK,
		
		/**
		 * Мастер ключ Терминала для транспортировки других ключей
		 */
		TMK,
		
		/**
		 * Рабочий ключ Терминала для шифрования данных
		 */
		TEK,
		
		/**
		 * Рабочий ключ Терминала для аутентификации сообщений
		 */
		TAK,
		
		/**
		 * Рабочий ключ Терминала для шифрования PIN-блока
		 */
		TPK,
		
		/**
		 * BDK тип ключа Triple DES 
		 */
		BDK_TYPE_1,
		
		/**
		 * BDK тип ключа AES128
		 */
		BDK_TYPE_2,
		
		/**
		 * BDK тип ключа AES192 или AES256
		 */
		BDK_TYPE_3,
		
		/**
		 * IPEK тип ключа Triple DES 
		 */
		IPEK,
		
		/**
		 * Ключ шифрования данных DEK
		 */
		DEK,
		
		/**
		 * PIN Verification Key (PVK) – ключ, используемый для проверки значений PIN-блоков. 
		 * Представляет собой криптографическую защиту генерируемых PIN-кодов и 
		 * может храниться в ячейке памяти хранилища HSM модуля. 
		 */
		PVK,
		
		/**
		 * Ключ шифрования пин-кода PEK
		 */
		PEK,
		
		/**
		 * Transport Key for Remote Keyloading
		 */
		TKR,
		
		/**
		 * Network Terminal Master Generating Key for Remote Keyloading
		 */
		KMC,
		
		/**
		 * 3-Series Domain Encryption Key
		 */
		SK_DEK,
		
		/**
		 * Key Encrypting Key	
		 */
		KEK,
		
		/**
		 * 3-Series Session Key For Encryption
		 */
		SK_ENC,
		
		/**
		 * 3-Series Session Key For MAC (sending)
		 */
		SK_MAC,
		
		/**
		 * 3-Series Session Key For Decryption
		 */
		SK_DEC,
		
		/**
		 * 3-Series Session Key for MAC (receiving)
		 */
		SK_RMAC;
		
		/**
		 * Returns the three-character HSM key-type code. With pciCompliance set, TMK, TPK/PEK and
		 * TKR get their own codes; otherwise all three share "002" with PVK. ZAK and SK_RMAC share
		 * "008". NONE, SK_DEK and KEK have no code and throw EX_INTERNAL_ERROR.
		 */
		public static String toString(KeyType keyType, boolean pciCompliance) throws PayShield9000Exception {
			switch (keyType) {
				case ZMK:	return "000";
				case ZEK:	return "00A";
				case ZAK: 	
				case SK_RMAC:
							return "008";
				case ZPK: 	return "001";
				case PVK: 	return "002";
				// Example: TMK gives "80D" with pciCompliance and "002" without.
				case TMK: 	return pciCompliance ? "80D" : "002";
				case TEK: 	return "30B";
				case TAK:	return "003";
				case TPK:
				case PEK:
							return pciCompliance ? "70D" : "002";
				case BDK_TYPE_1: 	return "009";
				case BDK_TYPE_2: 	return "609";
				case BDK_TYPE_3: 	return "809";
				case IPEK: 			return "302";
				case DEK: 			return "00B";
				case TKR:			return pciCompliance ? "90D" : "002";
				case KMC:			return "207";
				case SK_ENC:		return "307";
				case SK_MAC:		return "407";
				case SK_DEC:		return "507";
				default:
					throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unknown key type!");
			}
		}
	};
	
	/**
	 * Длина рабочего ключа локального модуля Thales PayShield 9000
	 * Одинарная 8 байт, 16 hex символов, например, EF8FC855AF182B3A
	 * Двойная 16 байт, 32 hex символа, например, CA863DE3CEE44E58171289ABDCD9A54C
	 * Тройная 24 байт, 48 hex символов, например, 757CBAD91107FE458CFC8AD7A7D5A1279922BCBAEC63EB69  
	 */
	public static enum KeyLength {
		/**
		 * Одинарная 8 байт, 16 hex символов, например, EF8FC855AF182B3A
		 */
		SINGLE,
		/**
		 * Двойная 16 байт, 32 hex символа, например, CA863DE3CEE44E58171289ABDCD9A54C
		 */		
		DOUBLE,
		/**
		 * Тройная 24 байт, 48 hex символов, например, 757CBAD91107FE458CFC8AD7A7D5A1279922BCBAEC63EB69 
		 */
		TRIPLE;
		
		/*
		 * Преобразует длину в бинарном виде (количество байт) 
		 * в соответствующее перечислительное значение 
		 * @param length Длина в бинарном виде (количество байт)
		 * @return Перечислительное значение типа KeyLength
		 * @throws PayShield9000Exception
		 */
		public static KeyLength fromInt(int length) throws PayShield9000Exception {
			return fromDoubleInt(length*2);
		}
		
		/*
		 * Преобразует длину в hex виде (количество hex символов) 
		 * в соответствующее перечислительное значение 
		 * @param length Длина в hex виде (количество hex символов)
		 * @return Перечислительное значение типа KeyLength
		 * @throws PayShield9000Exception
		 */
		public static KeyLength fromDoubleInt(int length) throws PayShield9000Exception {
			// Only 16, 32 and 48 hex characters are valid. Any other value, including zero or an
			// odd count, throws EX_INTERNAL_ERROR.
			switch (length) {
				case 16: return SINGLE;
				case 32: return DOUBLE;
				case 48: return TRIPLE;
			}
			throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, String.format("Invalid key length specified. length = %d", length));
		}
		
		/**
		 * Преобразует длину в перечислительном виде 
		 * в бинарное значение
		 * @param keyLength Перечислительное значение типа KeyLength
		 * @return Длина в бинарном виде (количество байт)
		 * @throws PayShield9000Exception
		 */
		public static int toInt(KeyLength keyLength) throws PayShield9000Exception {
			// SINGLE gives 8, DOUBLE 16 and TRIPLE 24 bytes, the inverse of fromInt.
			switch (keyLength) {
				case SINGLE: return 8;
				case DOUBLE: return 16;
				case TRIPLE: return 24;
				default: break;
			}
			throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Invalid key length specified");
		}
		
		/**
		 * Преобразует длину в перечислительном виде 
		 * в hex значение
		 * @param keyLength Перечислительное значение типа KeyLength
		 * @return Длина в hex виде (количество hex символов)
		 * @throws PayShield9000Exception
		 */
		public static int toDoubleInt(KeyLength keyLength) throws PayShield9000Exception {
			// Example: DOUBLE gives 16 bytes, so 32 hex characters.
			return toInt(keyLength)*2;
		}
	};
	
	/**
	 * В каком формате возможен экспорт ключей
	 */
	public static enum ExportFormat {
		/**
		 * Формат не указание
		 */
		NONE,
		/**
		 * Формат экспорта в формате X9.17 или Y9.17
		 */
		X9_17,
		/**
		 * Формат экспорта в кастомном формате компании Thales для локального модуля
		 */
		THALES_VARIANT,
		/**
		 * Формат экспорта в кастомном формате компании Thales для локального модуля
		 */
		THALES_KEYBLOCK,
		/**
		 * Перспективный формат экспорта в формате TR-31
		 */
		TR_31,
		/**
		 * Формат экспорта в формате Gisecke&Devrient
		 */
		GISKE;
	};
		
	/**
	 * Тип ключа
	 */
	public PayShield9000Key.KeyType Type;
	
	/**
	 * Длина ключа
	 */
	public PayShield9000Key.KeyLength Length;

	/**
	 * Значение KCV конкретного ключа
	 */
	public String KCV;
	
	/**
	 * Ключ в зашифрованном виде под плечом хранения локального модуля Thales
	 */
	public String KeyUnderLMK;

	/**
	 * Ключ в зашифрованном виде под мастер ключом для экспорта на удаленной системе
	 */
	public String KeyUnderEXP;
	
	/**
	 * Формат экспорта
	 */
	public ExportFormat ExpFormat;
	
	/**
	 * Создание нового ключа (пустого, не определенного)
	 */
	public PayShield9000Key() {
		// An undefined key still reports SINGLE length, so Length alone does not show that the key
		// is empty.
		Type = KeyType.NONE;
		Length = KeyLength.SINGLE;
		KCV = null;
		KeyUnderLMK = null;
		KeyUnderEXP = null;
		ExpFormat = ExportFormat.NONE;
	}
	
	/**
	 * Создание нового ключа
	 * @param keyType Тип ключа
	 * @param exportFormat Формат экспорта
	 * @param value Ключ в зависимости от формата экспорта либо зашифрованный под тем, под которым мы хотели бы его сохранить
	 * (в случае с ZMK, TMK, PVK, IPEK и т.п. - LMK), либо зашифрованный под мастер ключом удаленной системы в указанном формате
	 * @throws PayShield9000Exception
	 */
	public PayShield9000Key(KeyType keyType, ExportFormat exportFormat, String value) throws PayShield9000Exception {
		// The length is derived from the string, so value must be exactly 16, 32 or 48 characters
		// or the constructor throws. A null value fails with NullPointerException.
		Type = keyType;
		ExpFormat = exportFormat;
		
		// TODO :: Надо подумать, может быть в зависимости от формата экспорта меняется длина ключа???
		Length = KeyLength.fromDoubleInt(value.length());
		
		// The value is always stored in KeyUnderLMK whatever the export format. KCV and
		// KeyUnderEXP stay null.
		KeyUnderLMK = value;
	}
		
}
