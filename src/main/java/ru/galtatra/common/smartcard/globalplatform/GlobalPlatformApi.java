package ru.galtatra.common.smartcard.globalplatform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import openkms.gp.AID;
import openkms.gp.CapFile;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;

/**
 * Sends GlobalPlatform commands through the reader and checks each response. Every command except
 * SELECT is first passed to the secure channel.
 */
public class GlobalPlatformApi
{
	/**
	 * @name Static definitions
	 * @{
	 */

	/**
	 * GlobalPlatform aka Open Platform OID
	 */
	protected static final String gpOID = "2A864886FC6B";

	/** @name Reference to the corresponding objects **/
	//@{
	protected SmartCardReader reader = null;
	protected ISecureChannel secureChannel = null;
	//@}


	/** @name Context of the current session with the card **/
	//@{
	private GpCardInfo cardInfo = null;
	/**
	 * Both are null until Init runs. Authenticate reads cardInfo.scp_option, so Init must be
	 * called before it.
	 */
	private GpCardKeysInfo cardKeysInfo = null;
	//@}


	// Constructor
	//
	// The reader sends APDUs to the card, the secure channel prepares them
	public GlobalPlatformApi(SmartCardReader reader, ISecureChannel secureChannel) {
		this.reader = reader;
		this.secureChannel = secureChannel;
	}


	/** @} **/



	//
	//	Init and Authorize
	//


	/** @name GlobalPlatform Card Specification commands **/
	//@{

	public Pair<GpCardInfo, GpCardKeysInfo> Init()
			throws SmartCardException, SmartCardReaderException, PayShield9000Exception, IOException
	{
		// This is Card Recognition Data, tag 0x0066. GpCardInfo throws for cards whose data lacks
		// the GlobalPlatform OID.
		byte[] cardRecognitionData = GetData( (byte)0, (byte)0x66 );
		cardInfo = new GpCardInfo(cardRecognitionData);

		byte[] cplc = GetData( (byte)0x9F, (byte)0x7F );
		// CPLC bytes 15..18 become cardInfo.cplc, so at least 19 bytes are needed. A 19-byte CPLC
		// yields exactly its last 4 bytes. cardInfo is already assigned when this check throws.
		if (cplc.length < 19)
			throw new SmartCardException(String.format("CPLC is too short (only %d bytes). Should be >= 19 bytes", cplc.length));
		else
			cardInfo.cplc = Arrays.copyOfRange(cplc, 15, 19);

		// This is tag 0x00E0. GpCardKeysInfo keeps nothing from it.
		byte[] cardKeysData = GetData( (byte)0x00, (byte)0xE0 );
		cardKeysInfo = new GpCardKeysInfo(cardKeysData);

		return new Pair<GpCardInfo, GpCardKeysInfo>(cardInfo, cardKeysInfo);
	}


	/**
	 * Selects the default application
	 *
	 * @return FCI
	 * @throws SmartCardReaderException
	 * @throws SmartCardException
	 */
	public byte[] Select()
			throws SmartCardReaderException, SmartCardException
	{
		// The empty AID gives Lc = 0.
		return Select( new byte[0] );
	}


	/**
	 * Selects an application
	 *
	 * @param aid Applet Instance AID
	 * @return	FCI (File Control Information)
	 * @throws SmartCardException
	 * @throws SmartCardReaderException
	 */
	public byte[] Select(byte[] aid)
			throws SmartCardReaderException, SmartCardException
	{
		// Fails with SmartCardReaderException before any APDU is built when no card is present.
		if ( !reader.IsCardInserted() )
			throw new SmartCardReaderException("Card is not inserted");

		// SELECT is sent in plain ISO form without the secure channel. P1 = 0x04 selects by AID,
		// and Lc is the AID length.
		RubberByteArray apdu = new RubberByteArray(new byte[] {
				Common.CLA_ISO,		// CLA
				Common.INS_SELECT,	// INS
				0x04,		// P1
				0x00,			// P2
				(byte)aid.length	// LC
		});
		// Then add applet's AID
		apdu.Add( aid );

		SmartCardReader.CardResponse res = reader.Apdu( apdu.get() );
		SmartCardReader.checkCardResponse(res, "Failed to select application");

		// Return FCI only
		return res.data;
	}


	/**
	 * Sends a header-only command with P1/P2 passed through unchanged. Only the first data byte of
	 * the response is returned.
	 */
	public byte GetStatus(byte p1, byte p2)
			throws SmartCardReaderException, PayShield9000Exception, IOException, SmartCardException
	{
		byte[] apduHeader = new byte[4];

		apduHeader[0] = Common.CLA_PLAIN; apduHeader[1] = Common.INS_GET_STATUS;
		apduHeader[2] = p1; apduHeader[3] = p2;

		byte[] apdu = secureChannel.PrepareCommand(apduHeader);
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to get applet status");

		return res.data[0];
	}

	public void SetStatus(byte newStatus) throws Exception {
		byte[] apduHeader = new byte[4];

		apduHeader[0] = Common.CLA_PLAIN; apduHeader[1] = Common.INS_SET_STATUS;
		// P2 carries the new status byte unchanged.
		apduHeader[2] = 0x40;
		apduHeader[3] = newStatus;

		byte[] apdu = secureChannel.PrepareCommand(apduHeader);
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to set applet status");
	}


	/**
	 * Gets card recognition and other necessary data
	 *
	 * @param tagH
	 * @param tagL
	 * @return Card Data
	 * @throws PayShield9000Exception
	 * @throws IOException
	 * @throws SmartCardException
	 * @throws SmartCardReaderException
     */
	public byte[] GetData(byte tagH, byte tagL)
		throws SmartCardException, SmartCardReaderException, PayShield9000Exception, IOException
	{
		// P1/P2 form the two-byte tag. For example, 0x9F, 0x7F reads the CPLC.
		byte[] apduHeader = new byte[4];

		apduHeader[0] = Common.CLA_PLAIN; apduHeader[1] = Common.INS_GET_DATA;
		apduHeader[2] = tagH; apduHeader[3] = tagL;

		byte[] apdu = secureChannel.PrepareCommand(apduHeader);
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, String.format("Unable to read Card Data of tag '%02X%02X'", tagH, tagL));

		// Return response data only
		return res.data;
	}


	/**
	 * Stores a single data block into the card.
	 *
	 * \param isLastBlock [IN] If set to true this block is marked as the last block (P1 bit 0x80 set)
	 * \param blockNumber [IN] Data block number
	 * \param block       [IN] Data block
     */
	@Deprecated
	public void StoreData(boolean isLastBlock, byte blockNumber, byte[] block) throws PayShield9000Exception, IOException, SmartCardReaderException, SmartCardException {

		byte[] apduHeader = new byte[4];

		apduHeader[0] = Common.CLA_PLAIN; apduHeader[1] = Common.INS_STORE_DATA;
		// P1 always has 0x20 set, plus 0x80 for the last block. The last block gives 0xA0 and any
		// other block gives 0x20. The block number goes in P2.
		apduHeader[2] = (byte) ((isLastBlock ? 0x80 : 0) | 0x20); apduHeader[3] = blockNumber;

		// Data will be appended in secured command
		byte[] apdu = secureChannel.PrepareCommand(apduHeader, block);

		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to execute STORE DATA command");
	}


	/**
	 * Stores data groups into the card.
	 *
	 * \param dgs [IN] A data groups to be stored
	 */
	public void StoreData(PersoDataGroup[] dgs) throws Exception {
		// Commands go out in list order, and each response is checked before the next command is
		// sent.
		List<byte[]> storeDataCommandSet = secureChannel.PrepareStoreDataCommandSet(dgs);

		for (int i=0; i < storeDataCommandSet.size(); i++) {
			SmartCardReader.CardResponse res = reader.Apdu(storeDataCommandSet.get(i));
			SmartCardReader.checkCardResponse(res, "Failed to execute STORE DATA command");
		}
	}


	/**
	 * Authenticates and sets GlobalPlatform security level
	 *
	 * \param securityLevel
	 * 				- Security Level to be set (Clear messaging, MAC only, ENC+MAC)
	 */
	public GpCardInfo Authenticate(SecurityLevel securityLevel) throws Exception {
		// The 28-byte INITIALIZE UPDATE response is parsed and passed into the EXTERNAL
		// AUTHENTICATE command. That command also needs cardInfo from Init.
		byte[] apdu = secureChannel.PrepareInitializeUpdateCommand();
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to INITIALIZE UPDATE");
		InitializeUpdateResponse initUpdResp = new InitializeUpdateResponse(res.data, 0);

		apdu = secureChannel.prepareExternalAuthenticateCommand(cardInfo.scp_option, initUpdResp, securityLevel);
		res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to EXTERNAL AUTHENTICATE");

		// This is reached only after both responses pass checkCardResponse.
		secureChannel.SetAuthenticated( true );

		return cardInfo;
	}


	/**
	 * PUT KEY commands are sent in list order, and each response is checked before the next.
	 */
	public void ChangeKeys() throws Exception {
		List<byte[]> apduList = secureChannel.PreparePutKeyCommand();

		for (int i=0; i < apduList.size(); i++) {
			SmartCardReader.CardResponse res = reader.Apdu(apduList.get(i));
			SmartCardReader.checkCardResponse(res, "Failed to PUT KEY");
		}
	}


	//@}


	/** @name Secure Messaging commands **/
	//@{
	public Pair<AID,List<AID>> InstallPacket(final InputStream fileData) throws Exception {
		return InstallPacket(new CapFile(fileData));
	}

	public Pair<AID,List<AID>> InstallPacket(final CapFile capFile) throws Exception {
		// Get package AID
		AID packageAid = capFile.getPackageAID();

		// Get applet AID-s
		final List<AID> aids = capFile.getAppletAIDs();

		// 238 is passed to CapFile as the load block size.
		List<byte[]> loadBlocks = capFile.getLoadBlocks(false, false, 238);

		// Indicate that the package should be loaded on the card
		byte[] apdu = secureChannel.prepareInstallForLoadCommand(
				packageAid.getBytes(),
				new byte[0],
				new byte[0],
				new byte[0],
				new byte[0]);

		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to execute INSTALL FOR LOAD");

		// Load blocks on the card
		int lastBlockNumber = loadBlocks.size() - 1;

		for (int i=0; i <= lastBlockNumber; i++) {
			apdu = secureChannel.prepareLoadCommand(
					i >= lastBlockNumber,
					(byte) i,
					loadBlocks.get(i));

			res = reader.Apdu(apdu);
			SmartCardReader.checkCardResponse(res, "Failed to execute LOAD");
		}

		return new Pair<>(packageAid, aids);
	}


	public void InstallApplet(byte[] fileAid, byte[] appletAid, byte[] params, byte[] token) throws Exception {
		byte[] apdu = secureChannel.prepareInstallForInstallCommand(
				fileAid,
				appletAid,
				params,
				token);

		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, "Failed to execute INSTALL FOR INSTALL");
	}


	/**
	 * Deletes an Application Package from Security Domain.
	 *
	 **/
	public void DeletePackage(byte[] packageAid)
			throws SmartCardReaderException, PayShield9000Exception, IOException, SmartCardException
	{
		/**
		 * The following code is dedicated for executing DELETE command
		 **/

		byte[] apduHeader = new byte[4];

		// P2 = 0x80 asks the card to delete the object together with its related objects.
		apduHeader[0] = Common.CLA_PLAIN;
		apduHeader[1] = Common.INS_DELETE;
		apduHeader[2] = 0x00;
		apduHeader[3] = (byte)0x80;


		// The data is tag 0x4F, a one-byte length, then the AID. A 7-byte AID gives 4F 07 followed
		// by its 7 bytes.
		RubberByteArray data = new RubberByteArray(new byte[]{
				0x4F, (byte)packageAid.length
		});

		data.Add( packageAid );

		byte[] apdu = secureChannel.PrepareCommand(apduHeader, data.get());
		SmartCardReader.CardResponse res = reader.Apdu(apdu);
		SmartCardReader.checkCardResponse(res, String.format("Unable to DELETE package"));
	}

	//@}

}
