package ru.galtatra.common.crypto.payshield9000;

/**
 * Специальный класс, который используется для реализации исключений в работе с локальным модулем HSM Thales PayShield 9000. 
 */
@SuppressWarnings("serial")
public class PayShield9000Exception extends Exception {
	/**
	 * Код исключения
	 */
	public enum ExceptionCode {
		/**
		 * Данные имеют меньше символов, чем указано в заголовке сообщения 
		 */
		EX_INSUFFICIENT_DATA,
		/**
		 * Данные имеют некорректный формат в соответствии с документацией
		 */
		EX_WRONG_DATA,
		/**
		 * Контрольная сумма ключа (KCV) не соответствует эталонной
		 */
		EX_WRONG_KCV,
		/**
		 * Код ответа не соответствует команде, по которой он пришел
		 */
		EX_RESPONSE_CODE_DOES_NOT_MATCH,
		/**
		 * Обнаружена ошибка контрольного суммирования ключа
		 */
		EX_KEY_PARITY_ERROR,
		/**
		 * Внутреннее исключение, например, из-за ошибки сокета
		 */
		EX_INTERNAL_ERROR
	}
	
	/**
	 * Создание исключения
	 * @param errorCode код исключения
	 * @param errorMessage текст исключения
	 */
	public PayShield9000Exception(ExceptionCode errorCode, String errorMessage) {
		// The code is fixed at construction, so callers can branch on Code() without parsing the
		// message.
		super(errorMessage);
		code = errorCode;
	}
	
	/**
	 * @return код исключения
	 */
	public ExceptionCode Code() {
		return code;
	}
	
	// Код исключения
	private ExceptionCode code;	
}
