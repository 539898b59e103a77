package ru.galtatra.common.crypto.pkix;

/**
 * Список условных констант, определяющих причину отзыва сертификата
 */
public enum RevocationReason {

    /**
     * Значение не указано
     */
    Unspecified(0),

    /**
     * Компрометация секретного ключа
     */
    KeyCompromise(1),

    /**
     * Компрометация удостоверяющего центра
     */
    CaCompromise(2),

    /**
     * Изменение информации о владельце сертификата (например, смена фамилии в его теле)
     */
    AffiliationChanged(3),

    /**
     * Замена сертификата
     * <br>Данная опция может применяться, если операции, пути обработки данных, ключи или оборудование владельца
     * сертификата изменились.
     */
    Superseded(4),

    /**
     * Сертификат больше не нужен для тех целей, для которых выпускался
     */
    CessationOfOperation(5),

    /**
     * Временная приостановка действия сертификата
     * <br>Статус действителен до тех пор, пока полностью не будет установлена его судьба.
     * По окончании этого времени он обязан получить другое состояние, например, "отозван" либо "действителен".
     */
    CertificateHold(6),

    /**
     * Удаление из CRL
     */
    RemoveFromCRL(8),

    /**
     * Отзыв привилегии, удостоверяемой сертификатом
     */
    PrivilegeWithdrawn(9),

    /**
     * Компрометация УЦ, издающего аттрибутные сертификаты
     */
    AaCompromise(10);




    private int code;

    private RevocationReason(int code) {
        this.code = code;
    }

    /**
     * @return условный числовой код причины отзыва сертификата для использования в СУБД
     */
    public int toInt() {
        return code;
    }


    /**
     * @param reason причина отзыва сертификата
     * @return локализованная текстовая расшифровка причины отзыва сертификата
     */
    public static String toString(RevocationReason reason) throws Exception {
        switch (reason) {
            case Unspecified:           return "Не указана";
            case KeyCompromise:         return "Компрометация ключа";
            case CaCompromise:          return "Компрометация УЦ";
            case AffiliationChanged:    return "Смена принадлежности";
            case Superseded:            return "Замена сертификата";
            case CessationOfOperation:  return  "Сертификат больше не нужен для тех целей, для которых выпускался";
            case CertificateHold:       return "Временная приостановка действия";
            case RemoveFromCRL:         return "Удаление из CRL";
            case PrivilegeWithdrawn:    return "Отзыв привилегии, удостоверяемой сертификатом";
            case AaCompromise:          return "Компрометация УЦ, издающего аттрибутные сертификаты";
        }

        throw new Exception("Invalid certificate status provided");
    }


    /**
     * @param code условный числовой код причины отзыва сертификата из СУБД
     * @return причина отзыва сертификата
     */
    public static RevocationReason fromCode(int code) throws Exception {
        switch (code) {
            case 0:     return Unspecified;
            case 1:     return KeyCompromise;
            case 2:     return CaCompromise;
            case 3:     return AffiliationChanged;
            case 4:     return Superseded;
            case 5:     return CessationOfOperation;
            case 6:     return CertificateHold;
            case 8:     return RemoveFromCRL;
            case 9:     return PrivilegeWithdrawn;
            case 10:    return AaCompromise;
        }
        throw new Exception("Invalid certificate revocation reason provided");
    }

    /**
     * Получить числовой код причины отзыва сертификата для использования в СУБД
     * @return условный числовой код причины отзыва сертификата для использования в СУБД
     */
    public int getCode() {
        return code;
    }

    public String getTitle() throws Exception {
        return toString(fromCode(getCode()));
    }
}
