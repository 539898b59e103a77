/*
 * Builds the APDU byte arrays for GlobalPlatform commands. GlobalPlatformApi passes each array it
 * gets back to reader.Apdu and checks the response. When it authenticates, it calls
 * PrepareInitializeUpdateCommand, parses the card's reply, calls
 * prepareExternalAuthenticateCommand, and then calls SetAuthenticated(true).
 */
package ru.galtatra.common.smartcard.globalplatform;

import java.io.IOException;
import java.util.List;

import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.smartcard.SmartCardException;

public interface ISecureChannel {
    public byte[] PrepareInitializeUpdateCommand() throws PayShield9000Exception, IOException, Exception;
    public byte[] prepareExternalAuthenticateCommand(byte scp_option, InitializeUpdateResponse initUpdResp, SecurityLevel securityLevel) throws SmartCardException, PayShield9000Exception, IOException, Exception;
    public void SetAuthenticated(boolean authenticated) throws Exception;
    /**
     * Takes no arguments, so the keys and versions must come from the implementation's own state;
     * the caller sends the list in order.
     */
    public List<byte[]> PreparePutKeyCommand() throws SmartCardException, PayShield9000Exception, IOException, Exception;
    public byte[] prepareInstallForLoadCommand(byte[] packageAid, byte[] securityDomainAid, byte[] loadFileHash, byte[] loadParams, byte[] loadToken) throws PayShield9000Exception, IOException, Exception;
    public byte[] prepareLoadCommand(boolean isLastBlock, byte blockNumber, byte[] block) throws PayShield9000Exception, IOException, Exception;
    public byte[] prepareInstallForInstallCommand(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token) throws PayShield9000Exception, IOException, Exception;
    public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs) throws PayShield9000Exception, IOException, Exception;
    /**
     * Returns several APDUs for one header and body, and unlike PrepareCommand it does not declare
     * SmartCardException.
     */
    public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException;
    /**
     * The header is four bytes, CLA, INS, P1 and P2; GlobalPlatformApi always passes CLA_PLAIN
     * here.
     */
    public byte[] PrepareCommand(byte[] apduHeader, byte[] data) throws PayShield9000Exception, IOException, SmartCardException;
    public byte[] PrepareCommand(byte[] apduHeader) throws PayShield9000Exception, IOException, SmartCardException;
}
