/*
 * Unpacks a zip archive entry by entry into a target directory through one shared instance and its
 * single 8192-byte buffer. Each file entry is copied to a temp file in the target directory and
 * then renamed to its final path. Entries whose canonical path falls outside the target directory
 * are skipped. An IOException becomes a RuntimeException, and the given input stream is closed on
 * every path.
 */
package com.alnolia.phone.welcome.unzip;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
  /**
   * Reused for every entry and every unzip call.
   */
  private byte[] buffer = new byte[UrlDownloader.BLOCK_SIZE];

  private static ZipExtractor instance;

  public static ZipExtractor getInstance() {
    if (instance == null) {
      instance = new ZipExtractor();
    }
    return instance;
  }

  private ZipExtractor() {
  }

  /**
   * A missing zip file is only logged, not thrown, so the caller sees no error and gets an empty
   * or unchanged directory.
   */
  public void unzip(String zipFile, String directoryPath) {
    if (!TextUtils.isEmpty(zipFile)) {
      try {
        InputStream is = new FileInputStream(zipFile);
        unzip(is, directoryPath);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * directoryPath is joined to entry names by plain concatenation, so it needs a trailing
   * separator: "/d/out/" plus "img/a.png" gives "/d/out/img/a.png".
   */
  public void unzip(InputStream zipInputStream, String directoryPath) {
    if (zipInputStream == null || TextUtils.isEmpty(directoryPath)) {
      if (zipInputStream != null){
        try {
          zipInputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return;
    }

    File baseDirectory = new File(directoryPath);
    createDirectory(baseDirectory);

    ZipInputStream zis = null;
    OutputStream os = null;
    File file = null;

    try {
      {
        ZipEntry zentry = null;
        zis = new ZipInputStream(zipInputStream);

        while ((zentry = zis.getNextEntry()) != null) {
          Log.d("Decompress", "Unzipping " + zentry.getName());

          File target = resolveEntry(baseDirectory, directoryPath, zentry.getName());
          if (target == null) {
            Log.w("Decompress", "Skipping entry outside target directory: " + zentry.getName());
            continue;
          }

          if (zentry.isDirectory()) {
            createDirectory(target);
            continue;
          }

          // Written under a temp name first so a failed copy does not leave a partial file at the
          // entry's final path.
          file = File.createTempFile("decomp", ".tmp", baseDirectory);
          os = new BufferedOutputStream(new FileOutputStream(file));
          UrlDownloader.copyStream(zis, os, buffer, UrlDownloader.BLOCK_SIZE);
          zis.closeEntry();
          os.close();
          os = null;
          // an archive need not list the entry's folder before it
          createDirectory(target.getParentFile());
          file.renameTo(target);
          // only a failed entry leaves its temp file for the cleanup below
          file = null;
        }

        zis.close();
        zis = null;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (file != null) {
        try {
          file.delete();
        } catch (Exception e) {
        }
      }

      if (os != null) {
        try {
          os.close();
        } catch (Exception ignored) {
        }
      }

      if (zis != null) {
        try {
          zis.closeEntry();

        } catch (Exception ignored) {
        }
      }

      try {
        zipInputStream.close();
      } catch (Exception ignored) {
      }
    }
  }

  private void createDirectory(String path) {
    createDirectory(new File(path));
  }

  /**
   * Example: base /d/out/ and name ../x give canonical /d/x, which neither equals /d/out nor
   * starts with /d/out/, so null; the trailing separator also stops /d/outer from matching.
   */
  private File resolveEntry(File baseDirectory, String directoryPath, String name) throws IOException {
    File target = new File(directoryPath + name);
    String basePath = baseDirectory.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
      return null;
    }
    return target;
  }

  private void createDirectory(File f) {
    if (f != null && !f.exists()) {
      f.mkdirs();
    }
  }
}
