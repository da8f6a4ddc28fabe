import java.io.DataInputStream;
import java.io.IOException;

/**
 * Huffman-Baum zur Kompression und De-Kompression, gelesen aus der
 * Ressource huff<CODE>n</CODE>.png.
 */
public class HuffmanTable {

  private short[] tree;
  private short   cursor;
  private short   target;         // signed cursor searched for

  /**
   * Create new table for given table ID.
   * @param method table ID (compression method)
   * @throw IOException if something is wrong
   */
  public HuffmanTable(byte method) throws IOException {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("huff"+method+".png"));
    // The first short is the node count. Each following entry is the index of the node's parent,
    // negated for the negative branch, and 0 ends the path.
    tree = new short[stream.readShort()];
    for (int i = 0; i < tree.length; i++)
      tree[i] = stream.readShort();
    stream.close();
    resetCursor();
  }

  /**
   * Build code table for the byte values 0 to 255 and the end marker 256.
   * Each entry holds the code bits in the lower 27 bits and the code length
   * in the upper 5 bits.
   * @return code array
   */
  public int[] buildCodeTable() {
    int[] codes = new int[257];
    for (short i = 0; i < codes.length; i++)
      codes[i] = getCode(i);
    return codes;
  }

  /**
   * Find prefix code branch for a given byte
   * @param b byte value
   * @return code bits and code length
   */
  public int getCode(short b) {
    // Values outside the tree get code 0 with length 0, so writing them emits no bits.
    if (b >= tree.length)
      return 0;
    short len = 0;
    int bit = 1;
    int code = 0;
    short pos = tree[b];
    while (pos != 0) {
      // Bits collect from leaf to root, with the first step at bit 0. For example, tree[b] = -7,
      // tree[7] = 9 and tree[9] = 0 give code 1 with length 2.
      if (pos < 0) {
        code += bit;
        pos *= -1;
      }
      pos = tree[pos];
      bit += bit;
      len++;
    }
    return (code | (len & 31) << 27);
  }

  /**
   * Place cursor back at root node.
   * @see HuffmanTable#walk(boolean)
   */
  public short resetCursor() {
    // The root is the last entry; walks search downward from here.
    cursor = (short)(tree.length-1);
    return cursor;
  }

  /**
   * Walk positive or negative branch from current node.
   * @param negative must be 'true' to take negative branch
   * @return new cursor position
   */
  public short walk(boolean negative) {
    target = cursor;
    if (negative)
      target = (short)(target * -1);
    // Scans to lower indexes for the child whose parent entry equals target, and gives -1 if there
    // is none.
    while (cursor >= 0 && tree[cursor] != target)
      cursor--;
    return cursor;
  }

}
