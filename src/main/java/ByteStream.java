/**
 * Growable byte buffer with one cursor shared by reads and writes, storing numbers big-endian
 * (most significant byte first) and strings as a two-byte length followed by a modified UTF-8
 * body. Writers call ensureCapacity before storing and then advance position, and readers advance
 * the same position. The fixed-size readers index the array directly, so reading past the end
 * throws ArrayIndexOutOfBoundsException; only readBytes and readBytesAt clamp their count. A
 * stream built for writing is turned into bytes with toByteArray, and a stream wrapping received
 * data must be read in the exact order the sender wrote it.
 */
public class ByteStream {
   
    /**
     * Backing array; ensureCapacity replaces it with a larger copy, while the byte[] constructor
     * adopts the caller's array directly.
     */
    private byte[] buffer;
   
    /**
     * Next index to read or write; for a written stream it is also the count of valid bytes that
     * toByteArray returns.
     */
    private int position = 0;

    public ByteStream() {
        // Starts at 16 bytes; writes grow the buffer as needed.
        this(16);    
    }

    public ByteStream(int size) {
      
        this.buffer = new byte[size];
        this.position = 0;
    }

    public ByteStream(byte[] data) {
      
        // The array is used as is, so reads walk the caller's data and in-place writes would
        // overwrite it.
        this.buffer = data;
        this.position = 0;
    }

    public void writeBoolean(boolean v) {
        
        this.ensureCapacity(1);
      
        // Stored as 1 or 0; readBoolean treats any nonzero byte as true.
        this.buffer[this.position++] = (byte)(v? 1 : 0);
      
    }

    public void writeByte(byte v) {
     
        this.ensureCapacity(1);
       
        this.buffer[this.position++] = v;
    }

    public void writeUnsignedByte(int v) {
        // Keeps the low 8 bits, so 200 is stored as byte -56 and readUnsignedByte gives back 200;
        // 256 becomes 0.
        this.writeByte((byte)(v & 255));
    }

    public void writeShort(short v) {
      
        this.ensureCapacity(2);
       
        // Big-endian: 0x1234 puts 0x12 at position and 0x34 at position + 1.
        this.buffer[this.position + 1] = (byte)(v >>>  0);
       
        this.buffer[this.position + 0] = (byte)(v >>>  8);

        this.position += 2;
    }

    public void writeUnsignedShort(int v) {
        // Masks to 16 bits, so 65535 is written as 0xFF 0xFF and 70000 wraps to 4464.
        this.writeShort((short)(v & '\uffff'));
    }

    public void writeInt(int v) {
      
        this.ensureCapacity(4);
        // Same big-endian layout as writeShort: 0x01020304 is stored as 01 02 03 04.
        this.buffer[this.position + 3] = (byte)(v >>>  0);
      
        this.buffer[this.position + 2] = (byte)(v >>>  8);
       
        this.buffer[this.position + 1] = (byte)(v >>> 16);
       
        this.buffer[this.position + 0] = (byte)(v >>> 24);

        this.position += 4;
      
    }

    public void writeLong(long v) {
        
        this.ensureCapacity(8);
       
        this.buffer[this.position + 7] = (byte)(v >>>  0);
       
        this.buffer[this.position + 6] = (byte)(v >>>  8);
       
        this.buffer[this.position + 5] = (byte)(v >>> 16);
      
        this.buffer[this.position + 4] = (byte)(v >>> 24);
       
        this.buffer[this.position + 3] = (byte)(v >>> 32);
       
        this.buffer[this.position + 2] = (byte)(v >>> 40);
       
        this.buffer[this.position + 1] = (byte)(v >>> 48);
       
        this.buffer[this.position + 0] = (byte)(v >>> 56);

        this.position += 8;
    }

    public void writeBytes(byte[] v) {
      
        // A null array writes nothing at all, not even a length.
        if (v == null) {
            return;
        }

        this.ensureCapacity(v.length);
       
        System.arraycopy(v, 0, this.buffer, this.position, v.length);
        
        this.position += v.length;
    }


    public void writeUTF(String v) {
        
        // encodeUTF already prepends the two-byte length that readUTF expects.
        this.writeBytes(ByteStream.encodeUTF(v));
    }


    public boolean readBoolean() {
        return this.buffer[this.position++] != 0;
    }

    public byte readByte() {
        return this.buffer[this.position++];
    }

    public int readUnsignedByte() {
       
        // The mask undoes sign extension, so byte -1 reads as 255.
        return this.buffer[this.position++] & 255;
    }

    public short readShort() {
      
        // Bytes 0x80 0x01 form 0x8001, which becomes -32767 after the cast to short.
        short value = (short)((this.buffer[this.position + 1] & 255) << 0
                            | (this.buffer[this.position + 0] & 255) << 8);
        this.position += 2;
        return value;
    }

    private int readUnsignedShort() {
      
        // Both bytes are already masked to 0..255 and are combined high byte first, so 0x01 0x00
        // gives 256.
        int high = this.readUnsignedByte();
        int low = this.readUnsignedByte();
      
        if((high | low) < 0) {
            return -1;
        } else {
            return (high << 8) + (low << 0);
        }
    }

    public int readInt() {
      
        // Each byte is masked before shifting so a negative byte cannot sign-extend into the
        // higher bits.
        int value = (this.buffer[this.position + 3] & 255) << 0
                        | (this.buffer[this.position + 2] & 255) << 8
                        | (this.buffer[this.position + 1] & 255) << 16
                        | (this.buffer[this.position + 0] & 255) << 24;
        this.position += 4;
       
        return value;
    }

    public long readLong() {
       
        // The 255L mask keeps the work in long arithmetic; with int operands, Java takes shift
        // distances mod 32, so the shifts of 32 and above would wrap around.
        long value = (this.buffer[this.position + 7] & 255L) << 0
                          | (this.buffer[this.position + 6] & 255L) << 8
                          | (this.buffer[this.position + 5] & 255L) << 16
                          | (this.buffer[this.position + 4] & 255L) << 24
                          | (this.buffer[this.position + 3] & 255L) << 32
                          | (this.buffer[this.position + 2] & 255L) << 40
                          | (this.buffer[this.position + 1] & 255L) << 48
                          | (this.buffer[this.position + 0] & 255L) << 56;
        this.position += 8;
     
        return value;
    }

    public byte[] readBytes(int count) {

        // A negative or oversized count is clamped to the bytes left, so readBytes(-1) returns the
        // rest of the buffer and a read at the end yields an empty array.
        if(count < 0 || count > this.buffer.length - this.position) {          
            count = this.buffer.length - this.position;
        }
 
        byte[] out = new byte[count];
        System.arraycopy(this.buffer, this.position, out, 0, count);
       
        this.position += count;
        return out;
    }

    /**
     * Copies without moving position, clamping the count against the data after offset in the same
     * way as readBytes.
     */
    public byte[] readBytesAt(int offset, int count) {
        if(count < 0 || count > this.buffer.length - offset) {
            count = this.buffer.length - offset;
        }

        byte[] out = new byte[count];
        System.arraycopy(this.buffer, offset, out, 0, count);
        return out;
    }

    public String readUTF() {
     
        // The prefix gives the body length in bytes, not in characters.
        int len = this.readUnsignedShort();
        
        if (len == -1) {       
            System.err.println("Error!! ByteArray: readUTF()");    
            return "ERROR";
        }

        char[] chars = null;
        byte[] bytes = null;
       
        // readBytes may return fewer bytes than the prefix claims near the end of the buffer, so
        // len is reset to the count actually read.
        bytes = this.readBytes(len);
        len = bytes.length;
        // One char per byte is the most a decode can produce, because every encoded char takes at
        // least one byte.
        chars = new char[len];
       
        int utfIdx = 0, strIdx = 0;
       
        // Fast path for a leading run of one-byte ASCII characters.
        while(utfIdx < len && (bytes[utfIdx] & 255) <= 127) {
            chars[strIdx++] = (char)(bytes[utfIdx++] & 255);
        }

        while(utfIdx < len) {
           
            int byte0 = bytes[utfIdx] & 255;
           
            // The lead byte's high nibble picks the form: 0-7 is one byte, 12-13 is two bytes
            // (110xxxxx 10xxxxxx) and 14 is three bytes (1110xxxx 10xxxxxx 10xxxxxx); nibbles 8-11
            // and 15 are skipped one byte at a time.
            switch(byte0 >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                ++utfIdx;
                chars[strIdx++] = (char)byte0;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                ++utfIdx;
                break;
            case 12:
            case 13:
                utfIdx += 2;
               
                int byte1 = bytes[utfIdx - 1];
              
                // For example, 0xC3 0xA9 gives (3 << 6) | 41 = 233.
                chars[strIdx++] = (char)((byte0 & 31) << 6 | byte1 & 63);

                break;
            case 14:
               
                utfIdx += 3;
                byte1 = bytes[utfIdx - 2];
               
                int byte2 = bytes[utfIdx - 1];
               
                // For example, 0xE4 0xB8 0xAD gives (4 << 12) | (56 << 6) | 45 = 0x4E2D.
                chars[strIdx++] = (char)((byte0 & 15) << 12 | (byte1 & 63) << 6 | (byte2 & 63) << 0);
            }
        }
       
        // Only the first strIdx slots were filled.
        return new String(chars, 0, strIdx);
    }

    public byte[] toByteArray() {
     
        // Returns a trimmed copy when the capacity exceeds the written length; otherwise it
        // returns the backing array itself.
        if(this.position < this.buffer.length) {
          
            return this.readBytesAt(0, this.position);
        } else {
            return this.buffer;
        }
    }

    private void ensureCapacity(int length) {
     
        // Grows when the write would reach or pass the end, adding twice the requested length: a
        // 16-byte buffer at position 14 asked for 4 becomes 24 bytes.
        if(this.position + length >= this.buffer.length) {
            
            byte[] grown = new byte[this.buffer.length + 2 * length];
           
            System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
            this.buffer = grown;
         
        }
    }

    /**
     * Works in two passes: the first sizes the output and the second fills it after a two-byte
     * big-endian length prefix. Char 0 falls outside 1..127 and so takes the two-byte form 0xC0
     * 0x80 instead of a zero byte.
     */
    public static byte[] encodeUTF(String str) {
      
        int length = str.length();
        int utfLength = 0;
        int outIndex = 0;
       
        for(int i = 0; i < length; ++i) {
           
            char unicode = str.charAt(i);
         
            if(unicode >= 1 && unicode <= 127) {
                ++utfLength;
            } else if(unicode > 2047) {
                utfLength += 3;
            } else {
                utfLength += 2;
            }
        }

        byte[] out = new byte[utfLength + 2];
    
        // The prefix counts only the body, which is why the array is utfLength + 2 long.
        out[outIndex++] = (byte)(utfLength >>> 8 & 255);
        out[outIndex++] = (byte)(utfLength >>> 0 & 255);

        int index;
        // Copies the leading ASCII run directly; the loop below resumes at the first char outside
        // 1..127.
        for(index = 0; index < length; ++index) {
            char c = str.charAt(index);
            if(c < 1 || c > 127) {
                break;
            }

            out[outIndex++] = (byte)c;
        }

        while(index < length) {
            
            char c = str.charAt(index);

            if(c >= 1 && c <= 127) {
                out[outIndex++] = (byte)c;
            } else if(c > 2047) {
               
                // Chars above 2047 take three bytes, so 0x4E2D becomes 0xE4 0xB8 0xAD.
                out[outIndex++] = (byte)(224 | c >> 12 & 15);
                out[outIndex++] = (byte)(128 | c >> 6 & 63);
                out[outIndex++] = (byte)(128 | c >> 0 & 63);
            } else {
               
                // Char 0 and chars 128..2047 take two bytes, so 233 becomes 0xC3 0xA9.
                out[outIndex++] = (byte)(192 | c >> 6 & 31);
                out[outIndex++] = (byte)(128 | c >> 0 & 63);
            }

            ++index;
        }
        return out;
    }
}
