/*
 * Stream helpers: downloadToFile writes a URL's body to a temp file inside baseDir and renames it
 * to dstFile, wrapping IOException in RuntimeException. copyStream moves bytes in 8192-byte blocks
 * and passes IOException on unchecked.
 */
package com.alnolia.phone.welcome.unzip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UrlDownloader {
  public static final int BLOCK_SIZE = 8192;

  /**
   * On failure the temp file is deleted; both streams are closed with close errors ignored.
   */
  public static void downloadToFile(String fileUrl, File dstFile, File baseDir) {
    InputStream is = null;
    OutputStream os = null;
    File tempFile = null;

    try {
      tempFile = File.createTempFile("download", ".tmp", baseDir);
      URL url = new URL(fileUrl);
      is = url.openStream();

      os = new BufferedOutputStream(new FileOutputStream(tempFile));
      copyStream(is, os);
      tempFile.renameTo(dstFile);
      // the temp file is only deleted when the download failed
      tempFile = null;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      if (tempFile != null) {
        try {
          tempFile.delete();
        }
        catch (Exception e) {
        }
      }

      if (is != null) {
        try {
          is.close();
        }
        catch (Exception e) {
        }
      }

      if (os != null) {
        try {
          os.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

  public static void copyStream(InputStream is, OutputStream os) {
    copyStream(is, os, new byte[BLOCK_SIZE], BLOCK_SIZE);
  }

  /**
   * Reads up to bufferSize bytes per pass until read returns -1, so bufferSize must not exceed
   * buffer.length.
   */
  public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) {
    int readed = -1;
    try {
      while ((readed = is.read(buffer, 0, bufferSize)) != -1) {
        os.write(buffer, 0, readed);
      }
    }
    catch (IOException e) {
      // passed on unchecked, the signature declares no IOException
      throw UrlDownloader.<RuntimeException>rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
