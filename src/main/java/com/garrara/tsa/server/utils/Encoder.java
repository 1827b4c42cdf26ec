package com.garrara.tsa.server.utils;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {


   /**
    *
    * encode the input data and write the result to the output stream.
    *
    * @return the number of bytes produced.
    */
   public int encode(
      byte[]  data,
      int     off,
      int     length,
      OutputStream  out)
      throws IOException;



   /**
    * decode the encoded input data and write the result to the output stream.
    *
    * @return the number of bytes produced.
    */
   public int decode(
      byte[]  data,
      int     off,
      int     length,
      OutputStream  out)
      throws IOException;


   /**
    * decode the encoded String data and write the result to the output stream.
    *
    * @return the number of bytes produced.
    */
   public int decode(
      String  data,
      OutputStream  out)
      throws IOException;
}
