package unnamed;

/**
* An RC4 stream cipher implementation which will modify the values of a 
* byte array.
*/
public final class Rc4Cipher {

  /**
  * Private array state.
  */
  private byte[] state = null;

  /**
  * Private index i.
  */
  private int    iIndex = 0;

  /**
  * Private index j.
  */
  private int    jIndex = 0;

  /**
  * Method which encrypts a single byte. As this random stream cipher
  * is a simmetric cipher, the same can be used to unencrypt a single byte.
  *
  * @param b the byte to encrypt or decrypt
  * @return the encrypted or decrypted value
  */
  public final byte crypt( final byte b ) {
    iIndex = ( iIndex + 1 ) & 0xff;
    // The state bytes are signed, so masking with 0xff keeps every index within 0 to 255.
    jIndex = ( state[iIndex] + jIndex ) & 0xff;

    // swap
    byte temp      = state[iIndex];
    state[iIndex]  = state[jIndex];
    state[jIndex]  = temp;

    return( ( byte )( b ^ state[( state[iIndex] + state[jIndex] ) & 0xff] ) );
  }

  /**
  * Method which initialises the cipher state with the key.
  *
  * @param key the password to use
  */
  public final void setKey( final byte[] key ) {
    int j;
    byte temp;

    iIndex = 0;
    jIndex = 0;

    // setKey must run before crypt, because state stays null until then.
    if( state == null )
      state = new byte[256];
    
    for( int i = 0; i < 256; ++i )
      state[i] = ( byte )i;

    int keyIndex = 0;
    j = 0;
    for( int i = 0; i < 256; ++i ) {
      // The key must not be empty. An empty key fails on key[0].
      j = ( ( ( key[keyIndex] & 0xff ) + state[i] + j ) & 0xff );
    
      temp = state[i];
      state[i] = state[j];
      state[j] = temp;

      keyIndex = ( keyIndex + 1 ) % key.length;
    }
  }
}
