package ru.galtatra.common.crypto;

/**
 * Only MODE_FORCE_PADDING also pads input already aligned to the block size.
 */
public enum PaddingMode
{
    MODE_NO_PADDING,         // No padding will be performed at any step, throw an error if the input data are not aligned by cipher block size
    MODE_PADDING_IF_NEEDED,  // Perform padding if input data size is not a multiple of cipher block size, omit padding if data is already aligned
    MODE_FORCE_PADDING       // Force padding wherever applicable: data encryption, data decryption and getting the key check values
}
