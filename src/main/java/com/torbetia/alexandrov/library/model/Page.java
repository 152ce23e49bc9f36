/*
 * A page as the character range from b up to but not including e in the book text, stored through
 * Java serialization in a compact form of a version byte followed by the two offsets.
 */
package com.torbetia.alexandrov.library.model;

import android.text.Spanned;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Page implements Serializable {
  public int b;
  public int e;
  
  private static final byte VERSION = 1;

  public Page(int begin, int end) {
	this.b = begin;
    this.e = end;
  }

  /**
   * Null when the page ends past the given text. Otherwise b must lie between 0 and e for the
   * slice to succeed.
   */
  public Spanned getText(Spanned text) {
    Spanned subtext;
    
    if (e <= text.length())
      subtext = (Spanned)text.subSequence(b, e);
    else
      subtext = null;
    
    return subtext;
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    // readObject reads back in this order: the version byte, then b, then e.
    out.writeByte(VERSION);
    out.writeInt(b);
    out.writeInt(e);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Skip the format version byte
    in.readByte();
    b = in.readInt();
    e = in.readInt();
  }
  
}
