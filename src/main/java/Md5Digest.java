/**
   A class for creating MD5 message digests.
*/

public final class Md5Digest
{
   /** MD5 processor message digest */
   private Md5State state, finalState;

   /** Create an MD5 digest */
   public Md5Digest()
   {
      // A null finalState means hexDigest must finish the digest again; updateState also clears
      // it, so any new input discards the cached result.
      this.state = new Md5State();
      this.finalState = null;
   }

   /** Create an MD5 digest and initialize it with an input string */
   public Md5Digest(Object obj)
   {
      this();

      // A null obj throws here; the bytes come from the platform default charset, so the same
      // string can hash differently on other platforms.
      String input = obj.toString();
      byte[] buffer = null;
      try{ buffer = input.getBytes(); } catch(Exception e){ /** ignore */ }
      this.updateState(this.state, buffer, 0, buffer.length);
   }

   /** Padding buffer */
   private static byte[] PADDING = new byte[]
   {
      (byte)0x80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
   };

   //
   // Private
   //

   /** Rotate left operation */
   private static int rotateLeft(int value, int shift)
   {
      // The shifts passed in are between 4 and 23, so neither half of the rotation is empty.
      return (value << shift) | (value >>> (32 - shift));
   }

   /** Addition modulo 2^32, as MD5 needs */
   private static int addUnsigned(int lhs, int rhs)
   {
      // The result is the low 32 bits of the sum, the same wrap as plain int addition, e.g.
      // 0xFFFFFFFF plus 1 gives 0.
      return lhs + rhs;
   }

   /** Add four integers */
   private int addFour(int a, int b, int c, int d)
   {
      // Sums a + b + c + d modulo 2^32, in that order.
      return this.addUnsigned(this.addUnsigned(this.addUnsigned(a, b), c), d);
   }

   /** MD5 F operation */
   private int roundF(int a, int b, int c, int d, int x, int s, int t)
   {
      // Each bit comes from c where b has a one and from d where b has a zero.
      return addUnsigned(rotateLeft(addFour(a, ((b & c) | (~b & d)), x, t), s), b);
   }

   /** MD5 G operation */
   private int roundG(int a, int b, int c, int d, int x, int s, int t)
   {
      return addUnsigned(rotateLeft(addFour(a, ((b & d) | (c & ~d)), x, t), s), b);
   }

   /** MD5 H operation */
   private int roundH(int a, int b, int c, int d, int x, int s, int t)
   {
      return addUnsigned(rotateLeft(addFour(a, (b ^ c ^ d), x, t), s), b);
   }

   /** MD5 I operation */
   private int roundI(int a, int b, int c, int d, int x, int s, int t)
   {
      return addUnsigned(rotateLeft(addFour(a, (c ^ (b | ~d)), x, t), s), b);
   }

   /** Transform a 512-bit block */
   private void transformBlock(Md5State state, byte[] buffer, int offset)
   {
      // The rounds work on copies; the chaining value in state changes only after all 64 steps.
      int a = state.words[0];
      int b = state.words[1];
      int c = state.words[2];
      int d = state.words[3];
      int[] x = new int[16];

      // Decode the 64 bytes into sixteen 32-bit words
      for(int i = 0, j = 0; j < 64; i++, j+=4)
      {
         // Bytes are read little-endian, and the 0xFF mask stops negative bytes from
         // sign-extending, e.g. bytes 01 02 03 04 give 0x04030201.
         x[i] = (buffer[j + offset] & 0xFF) | ((buffer[j + 1 + offset] & 0xFF) << 8) |
                ((buffer[j + 2 + offset] & 0xFF) << 16) | ((buffer[j + 3 + offset] & 0xFF) << 24);
      }

      // Round 1
      a = this.roundF(a, b, c, d, x[ 0],  7, 0xd76aa478); /* 1 */
      // Each step feeds the newest a, d, c or b into the next, so the order of steps, message
      // words, shifts and constants fixes the digest.
      d = this.roundF(d, a, b, c, x[ 1], 12, 0xe8c7b756); /* 2 */
      c = this.roundF(c, d, a, b, x[ 2], 17, 0x242070db); /* 3 */
      b = this.roundF(b, c, d, a, x[ 3], 22, 0xc1bdceee); /* 4 */
      a = this.roundF(a, b, c, d, x[ 4],  7, 0xf57c0faf); /* 5 */
      d = this.roundF(d, a, b, c, x[ 5], 12, 0x4787c62a); /* 6 */
      c = this.roundF(c, d, a, b, x[ 6], 17, 0xa8304613); /* 7 */
      b = this.roundF(b, c, d, a, x[ 7], 22, 0xfd469501); /* 8 */
      a = this.roundF(a, b, c, d, x[ 8],  7, 0x698098d8); /* 9 */
      d = this.roundF(d, a, b, c, x[ 9], 12, 0x8b44f7af); /* 10 */
      c = this.roundF(c, d, a, b, x[10], 17, 0xffff5bb1); /* 11 */
      b = this.roundF(b, c, d, a, x[11], 22, 0x895cd7be); /* 12 */
      a = this.roundF(a, b, c, d, x[12],  7, 0x6b901122); /* 13 */
      d = this.roundF(d, a, b, c, x[13], 12, 0xfd987193); /* 14 */
      c = this.roundF(c, d, a, b, x[14], 17, 0xa679438e); /* 15 */
      b = this.roundF(b, c, d, a, x[15], 22, 0x49b40821); /* 16 */

      // Round 2
      a = this.roundG(a, b, c, d, x[ 1],  5, 0xf61e2562); /* 17 */
      d = this.roundG(d, a, b, c, x[ 6],  9, 0xc040b340); /* 18 */
      c = this.roundG(c, d, a, b, x[11], 14, 0x265e5a51); /* 19 */
      b = this.roundG(b, c, d, a, x[ 0], 20, 0xe9b6c7aa); /* 20 */
      a = this.roundG(a, b, c, d, x[ 5],  5, 0xd62f105d); /* 21 */
      d = this.roundG(d, a, b, c, x[10],  9,  0x2441453); /* 22 */
      c = this.roundG(c, d, a, b, x[15], 14, 0xd8a1e681); /* 23 */
      b = this.roundG(b, c, d, a, x[ 4], 20, 0xe7d3fbc8); /* 24 */
      a = this.roundG(a, b, c, d, x[ 9],  5, 0x21e1cde6); /* 25 */
      d = this.roundG(d, a, b, c, x[14],  9, 0xc33707d6); /* 26 */
      c = this.roundG(c, d, a, b, x[ 3], 14, 0xf4d50d87); /* 27 */
      b = this.roundG(b, c, d, a, x[ 8], 20, 0x455a14ed); /* 28 */
      a = this.roundG(a, b, c, d, x[13],  5, 0xa9e3e905); /* 29 */
      d = this.roundG(d, a, b, c, x[ 2],  9, 0xfcefa3f8); /* 30 */
      c = this.roundG(c, d, a, b, x[ 7], 14, 0x676f02d9); /* 31 */
      b = this.roundG(b, c, d, a, x[12], 20, 0x8d2a4c8a); /* 32 */

      // Round 3
      a = this.roundH(a, b, c, d, x[ 5],  4, 0xfffa3942); /* 33 */
      d = this.roundH(d, a, b, c, x[ 8], 11, 0x8771f681); /* 34 */
      c = this.roundH(c, d, a, b, x[11], 16, 0x6d9d6122); /* 35 */
      b = this.roundH(b, c, d, a, x[14], 23, 0xfde5380c); /* 36 */
      a = this.roundH(a, b, c, d, x[ 1],  4, 0xa4beea44); /* 37 */
      d = this.roundH(d, a, b, c, x[ 4], 11, 0x4bdecfa9); /* 38 */
      c = this.roundH(c, d, a, b, x[ 7], 16, 0xf6bb4b60); /* 39 */
      b = this.roundH(b, c, d, a, x[10], 23, 0xbebfbc70); /* 40 */
      a = this.roundH(a, b, c, d, x[13],  4, 0x289b7ec6); /* 41 */
      d = this.roundH(d, a, b, c, x[ 0], 11, 0xeaa127fa); /* 42 */
      c = this.roundH(c, d, a, b, x[ 3], 16, 0xd4ef3085); /* 43 */
      b = this.roundH(b, c, d, a, x[ 6], 23,  0x4881d05); /* 44 */
      a = this.roundH(a, b, c, d, x[ 9],  4, 0xd9d4d039); /* 45 */
      d = this.roundH(d, a, b, c, x[12], 11, 0xe6db99e5); /* 46 */
      c = this.roundH(c, d, a, b, x[15], 16, 0x1fa27cf8); /* 47 */
      b = this.roundH(b, c, d, a, x[ 2], 23, 0xc4ac5665); /* 48 */

      // Round 4
      a = this.roundI(a, b, c, d, x[ 0],  6, 0xf4292244); /* 49 */
      d = this.roundI(d, a, b, c, x[ 7], 10, 0x432aff97); /* 50 */
      c = this.roundI(c, d, a, b, x[14], 15, 0xab9423a7); /* 51 */
      b = this.roundI(b, c, d, a, x[ 5], 21, 0xfc93a039); /* 52 */
      a = this.roundI(a, b, c, d, x[12],  6, 0x655b59c3); /* 53 */
      d = this.roundI(d, a, b, c, x[ 3], 10, 0x8f0ccc92); /* 54 */
      c = this.roundI(c, d, a, b, x[10], 15, 0xffeff47d); /* 55 */
      b = this.roundI(b, c, d, a, x[ 1], 21, 0x85845dd1); /* 56 */
      a = this.roundI(a, b, c, d, x[ 8],  6, 0x6fa87e4f); /* 57 */
      d = this.roundI(d, a, b, c, x[15], 10, 0xfe2ce6e0); /* 58 */
      c = this.roundI(c, d, a, b, x[ 6], 15, 0xa3014314); /* 59 */
      b = this.roundI(b, c, d, a, x[13], 21, 0x4e0811a1); /* 60 */
      a = this.roundI(a, b, c, d, x[ 4],  6, 0xf7537e82); /* 61 */
      d = this.roundI(d, a, b, c, x[11], 10, 0xbd3af235); /* 62 */
      c = this.roundI(c, d, a, b, x[ 2], 15, 0x2ad7d2bb); /* 63 */
      b = this.roundI(b, c, d, a, x[ 9], 21, 0xeb86d391); /* 64 */

      // Increment the state
      state.words[0] += a;
      state.words[1] += b;
      state.words[2] += c;
      state.words[3] += d;
   }

   /** General update routine */
   private void updateState(Md5State state, byte[] buffer, int offset, int length)
   {
      // We have to calculate the digest
      this.finalState = null;

      // Prevent length from being larger than the buffer
      if(length > buffer.length)
      {
         // The offset argument is not used when reading, so input is always taken from index 0 of
         // buffer.
         length = buffer.length;
      }

      // Compute child length
      int childLength = (state.count[0] >>> 3) & 0x3F;

      // Update bit count
      if((state.count[0] += (length << 3)) < (length << 3))
         state.count[1]++;
      // count holds the message length in bits, low word first; length >>> 29 adds the bits that
      // overflow 32, e.g. 2^29 bytes is 2^32 bits and adds 1 to count[1].
      state.count[1] += (length >>> 29);

      // Update with as many 512-bit blocks as possible
      int i = 0;
      // childLength is the number of bytes already held in state.buffer, e.g. a low count of 200
      // bits means 25 bytes; this branch runs only when the new input completes that block.
      if(length >= (64 - childLength))
      {
         // The number of bytes left in 'child' after we transform it
         int bytesLeft = 64 - childLength;

         // Fill buffer 'child' with the block
         for(int j = 0; j < bytesLeft; j++)
         {
            // Tops up the pending block with the first bytes of the input.
            state.buffer[j + childLength] = buffer[j];
         }

         // Transform the 'child' block
         this.transformBlock(state, state.buffer, 0);

         // Update the remaining blocks
         for(i = bytesLeft; i + 63 < length; i += 64)
         {
            // The loop condition allows only whole 64-byte blocks to be transformed straight from
            // the input.
            transformBlock(state, buffer, i);
         }

         // Start from start of 'child'
         childLength = 0;
      }

      // Copy remaining input into 'child' buffer
      if(i < length)
      {
         // Starting index
         int start = i;

         // Update
         while(i < length)
         {
            // Leftover bytes go after any already pending, so the next update continues the same
            // block.
            state.buffer[childLength + i - start] = buffer[i++];
         }
      }
   }

   /** Encode the 32-bit words to a byte buffer */
   private static byte[] encodeWords(int[] input, int length)
   {
      // length must be a multiple of 4 and at most four times input.length; each word is written
      // low byte first.
      byte[] output = new byte[length];

      // Encode the input bytes
      for(int i = 0, j = 0; j < length; i++, j += 4)
      {
         output[j] = (byte)(input[i]);
         output[j + 1] = (byte)(input[i] >>> 8);
         output[j + 2] = (byte)(input[i] >>> 16);
         output[j + 3] = (byte)(input[i] >>> 24);
      }

      return output;
   }

   //
   // Public
   //

   /** Generate a 32 character hex representation of the digest */
   public final String hexDigest()
   {
      // Create a finalized state
      if(this.finalState == null)
      {
         // Copy the state
         Md5State finished = new Md5State(this.state);

         // Create the message length bytes
         byte[] bits = encodeWords(finished.count, 8);

         // Append the pad length
         int pad = (finished.count[0] >>> 3) & 0x3F;

         // Length of padding we have to append
         int length = (pad < 56) ? 56 - pad : 120 - pad;

         // Pad out to 56 mod 64 and append length
         this.updateState(finished, PADDING, 0, length);
         // bits was taken before padding, so it records only the message length. The padding
         // length brings the total to 56 mod 64: 10 pending bytes add 46, and 60 pending bytes add
         // 60 (120 in all), leaving exactly 8 bytes for the length.
         this.updateState(finished, bits, 0, 8);

         // Keep the finalized state
         this.finalState = finished;
      }

      // Construct the 16 byte digest
      byte[] digest = encodeWords(this.finalState.words, 16);

      // Construct a string buffer whose length is exactly twice the length of the digest
      StringBuffer buffer = new StringBuffer(digest.length << 1);

      // Write out the buffer in 32 character hex digest
      for (int i = 0; i < digest.length; i++)
      {
         // Adds a leading zero so each byte gives two hex characters, e.g. 0x0a gives "0a".
         if((digest[i] & 0xFF) < 16)
         {
            buffer.append("0");
         }
         // The mask maps negative bytes to 0..255 before they are converted.
         buffer.append(Long.toString(digest[i] & 0xFF, 16));
      }

      // Return the buffer
      return buffer.toString();
   }
}
