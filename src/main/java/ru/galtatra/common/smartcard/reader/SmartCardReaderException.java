package ru.galtatra.common.smartcard.reader;

/**
 * Класс исключения, связанного с приемом/передачей данных или исполнением команды с/в считывателе и на смарт-карте 
 *
 */
public class SmartCardReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a text message; callers build it from another exception's getMessage().
     */
    public SmartCardReaderException(String description) {
        super(description);
    }
}
