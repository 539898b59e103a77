package ru.galtatra.common.smartcard.globalplatform;

import java.util.ArrayList;
import java.util.List;

import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;

public class SecureChannelDummy extends SecureChannelBase {

    public SecureChannelDummy() {
        this(null);
    }

    public SecureChannelDummy(ICardKeysProvider keysProv) {
        super(keysProv);
    }

    /**
     * Prepare INITIALIZE UPDATE command APDU.
     */
    @Override
    public byte[] PrepareInitializeUpdateCommand() throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Prepare EXTERNAL AUTHENTICATE command APDU which also establishes secure channel.
     */
    @Override
    public byte[] prepareExternalAuthenticateCommand(byte scpOption, InitializeUpdateResponse cardData,
                                                     SecurityLevel securityLevel) throws Exception {
        throw new Exception("Command not applicable");
    }

    @Override
    public void SetAuthenticated(boolean isAuthenticated) throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Return list of APDUs to put keys into the card.
     *
     * @throws Exception
     */
    @Override
    public List<byte[]> PreparePutKeyCommand() throws Exception {
        throw new Exception("Command not applicable");
    }

    @Override
    public byte[] prepareInstallForLoadCommand(byte[] loadFileAid, byte[] sdAid, byte[] hash,
                                               byte[] params, byte[] token) throws Exception {
        throw new Exception("Command not applicable");
    }

    @Override
    public byte[] prepareLoadCommand(boolean isLastBlock, byte sequenceCounter, byte[] block) throws Exception {
        throw new Exception("Command not applicable");
    }

    @Override
    public byte[] prepareInstallForInstallCommand(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token)
            throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Return list of APDUs to store the specified data groups.
     *
     * @param dgs Data groups
     * @throws Exception
     */
    @Override
    public List<byte[]> PrepareStoreDataCommandSet(PersoDataGroup[] dgs) throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Prepare command APDU and return it enclosed in list.
     */
    @Override
    public List<byte[]> PrepareCommandSet(byte[] apduHeader, byte[] data) {

        RubberByteArray command = new RubberByteArray(apduHeader);
        command.Add((byte) data.length);
        command.Add(data);
        List<byte[]> commandSet = new ArrayList<>(1);
        commandSet.add(command.get());

        return commandSet;
    }

    /**
     * Prepare command APDU using specified data groups.
     *
     * @param apduHeader Command header
     * @param dgs        Data groups
     * @throws Exception
     */
    @Override
    public List<byte[]> PrepareCommandSet(byte[] apduHeader, PersoDataGroup[] dgs) throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Generate host challenge to be used in INITIALIZE UPDATE command APDU.
     *
     * @param len Length of new host challenge in bytes
     * @throws Exception
     */
    @Override
    protected byte[] GenerateHostChallenge(int len) throws Exception {
        throw new Exception("Command not applicable");
    }

    /**
     * Generate EXTERNAL AUTHENTICATE command APDU which also establishes secure channel.
     *
     * @throws Exception
     */
    @Override
    protected byte[] PrepareExternalAuthenticateCommandImpl() throws Exception {
        throw new Exception("Command not applicable");
    }

}
