package ru.galtatra.common.kis.perso;

import java.util.HashMap;
import java.util.Map;

import ru.galtatra.common.Pair;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.smartcard.globalplatform.ICardKeysProvider;
import ru.galtatra.common.smartcard.globalplatform.InitializeUpdateResponse;

@Deprecated
public class PersoKeysProvider implements ICardKeysProvider {

	// Card master key (if exist)
	private String kmc = null;
	
	// current card keys version
	private byte currentKeysVersion = 0x00;
	// current card keys
	private String currentCkEnc = null;
	private String currentCkMac = null;
	private String currentCkDek = null;
	
	// new card keys version
	private byte newKeysVersion = 0x00;
	// new card keys
	private Pair<String, String> newCkEnc = null;
	private Pair<String, String> newCkMac = null;
	private Pair<String, String> newCkDek = null;
	
	// key encryption key to be used during generated key components translation
	// (to protect keys components in hsm queries)
	private String kek = null;
	
	// zone pin key to be used for PIN encryption
	private String zpk = null;
	
	// HSM to be used for operations
	private IPayShield9000 hsm = null;
	
	
	public PersoKeysProvider(IPayShield9000 hsm,
			String kek, 
			String kmc,
			byte currentKeysVersion,
			String currentCkEnc,
			String currentCkMac,
			String currentCkDek,
			byte newKeysVersion,
			Pair<String, String> newCkEnc,
			Pair<String, String> newCkMac,
			Pair<String, String> newCkDek) {
		
		this.hsm = hsm;
		
		this.kek = kek;
		this.kmc = kmc;
		
		this.currentKeysVersion = currentKeysVersion;
		this.currentCkEnc = currentCkEnc;
		this.currentCkMac = currentCkMac;
		this.currentCkDek = currentCkDek;
		
		this.newKeysVersion = newKeysVersion;
		this.newCkEnc = newCkEnc;
		this.newCkMac = newCkMac;
		this.newCkDek = newCkDek;
	}

	@Override
	public byte GetCurrentCardKeysVersion() {
		return currentKeysVersion;
	}

	@Override
	public byte GetNewCardKeysVersion() {
		return newKeysVersion;
	}

	@Override
	public Map<KeyType, String> GetCurrentCardKeys(InitializeUpdateResponse cardData)
			throws SmartCardException {
		
		// Keys are served only for the single configured version. Any other version reported by
		// INITIALIZE UPDATE throws.
		if (cardData.KeyVersion == currentKeysVersion) {
			// TODO: Если Высходимый ключ (ключ карты) задан только числом и равен нулю
			//       - значит ключа нет и подъехала чистая карта ! Надо проверить статус
			//       установки - если он не установлен (в NOT_INSTALLED) - вычислить ключ по KMC.
			//		 Нельзя вычислять ключи по KMC напрямую - т.к. они разные для различных приложений
			//       - при установке же используется диверсифицированный ключ.
			
			Map<KeyType, String> keys = new HashMap<KeyType, String>(4);
			
			if (kmc != null)
				keys.put(KeyType.KMC, kmc);
			
			if (currentCkEnc != null)
				keys.put(KeyType.CK_ENC, currentCkEnc);
			
			if (currentCkMac != null)
				keys.put(KeyType.CK_MAC, currentCkMac);
			
			if (currentCkDek != null)
				keys.put(KeyType.CK_DEK, currentCkDek);
			
			// Only the non-null keys among KMC, ENC, MAC and DEK are returned. When all four are
			// null, a matching version still throws.
			if (keys.size() > 0)
				return keys;
			else
				throw new SmartCardException(String.format("No Card keys exist with version %d", cardData.KeyVersion));
			
		} else {
			throw new SmartCardException(String.format("Card keys with version %d not found", cardData.KeyVersion));
		}
	}

	@Override
	public Map<KeyType, Pair<String, String>> GetNewCardKeys(InitializeUpdateResponse cardData)
			throws SmartCardException {
		
		// Explicit new keys are used only when all three pairs are set. If any one is missing, the
		// code falls through to the KMC branch or the error.
		if (newCkEnc != null && newCkMac != null && newCkDek != null) {
			
			Map<KeyType, Pair<String, String>> keys = new HashMap<KeyType, Pair<String,String>>(3);
			
			if (newCkEnc != null)
				keys.put(KeyType.CK_ENC, newCkEnc);
			
			if (newCkMac != null)
				keys.put(KeyType.CK_MAC, newCkMac);
			
			if (newCkDek != null)
				keys.put(KeyType.CK_DEK, newCkDek);
			
			if (keys.size() > 0)
				return keys;
			else
				throw new SmartCardException("No Card keys was derived");
			
		} else if (kmc != null) {
			// derivation of card keys with master key kmc is not implemented yet
			try {
				// A failure of the echo is swallowed, so callers always get the SmartCardException
				// below.
				hsm.echo("Under CONSTRUCTION".getBytes());
			} catch(Exception ex) {
				
			}
			throw new SmartCardException("Under CONSTRUCTION");
			
		} else {
			throw new SmartCardException("Neither derived Card Keys nor Master Card Key provided");
		}
	}

	@Override
	public String GetKek() {
		// provides Key Encryption Key (KEK), which is used to pass keys
		// components securely
		return this.kek;
	}

	@Override
	public String GetZpk() {
		return this.zpk;
	}

}
