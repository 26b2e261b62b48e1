/**
   State of an MD5 computation: the chaining words, the bit count and the pending block.
*/

final class Md5State
{
   /** Chaining words, starting from MD5's initial values */
   int[] words = new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };

   /** Message length in bits, low word first */
   int[] count = new int[2];

   /** Bytes of the block not yet transformed */
   byte[] buffer = new byte[64];

   /** A fresh state */
   Md5State()
   {
   }

   /** A copy of another state */
   Md5State(Md5State other)
   {
      // The copy gets its own arrays, so later updates to either state leave the other's words,
      // count and buffer unchanged.
      System.arraycopy(other.words, 0, this.words, 0, 4);
      System.arraycopy(other.count, 0, this.count, 0, 2);
      System.arraycopy(other.buffer, 0, this.buffer, 0, 64);
   }
}
