/*
 * Copies a bundled database from the APK assets into the app's files directory under a versioned
 * name and returns that file. The three shorter overloads fill in default names or extensions and
 * delegate to the six-argument method. That method first deletes files for versions from 1 up to,
 * but not including, the requested version. It then copies the asset only when the target file is
 * absent, so an existing file is reused as is. Failures raise a RuntimeException that carries only
 * a message.
 */
package com.galvira.auroraboard.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public final class DatabaseFileProcs {
  //<editor-fold desc="Constants">
  private static final String DATABASE_EXTENSION = "sqlite3";
  /**
   * Used as both the asset base name and the app file base name by the package-private overload.
   */
  private static final String DATABASE_NAME = "database";
  /**
   * The first version number the cleanup loop deletes.
   */
  private static final int DATABASE_VERSION = 1;
  //</editor-fold>

  //<editor-fold desc="Inner Procedures">
  private static String appDatabaseFullName(final String databaseName,
                                            final int version,
                                            final String extension) {
    // For example, ("database", 3, "sqlite3") gives "database-3.sqlite3".
    return databaseName + "-" + version + "." + extension;
  }

  /**
   * Swallows close errors so that cleanup paths still reach their own throw.
   */
  private static void closeQuietly(final Closeable closeable) {
    try {
      closeable.close();
    } catch (Exception ignored) {
    }
  }
  //</editor-fold>

  //<editor-fold desc="Operations">
  static File createOrUpgradeDatabaseFile(final Context context, final int databaseVersion) {
    // Reads the asset "database.sqlite3" and writes "database-N.sqlite3", where N is
    // databaseVersion.
    return createOrUpgradeDatabaseFile(
        context, DATABASE_NAME, DATABASE_EXTENSION,
        DATABASE_NAME, databaseVersion, DATABASE_EXTENSION
    );
  }

  /**
   * Uses one name for both the asset and the app file, with the default extension.
   */
  public static File createOrUpgradeDatabaseFile(final Context context, final String databaseName,
                                                 final int databaseVersion) {
    return createOrUpgradeDatabaseFile(
        context, databaseName, DATABASE_EXTENSION,
        databaseName, databaseVersion, DATABASE_EXTENSION
    );
  }

  public static File createOrUpgradeDatabaseFile(final Context context,
                                                 final String databaseName,
                                                 final int databaseVersion,
                                                 final String databaseExtension) {
    return createOrUpgradeDatabaseFile(
        context,
        databaseName, databaseExtension,
        databaseName, databaseVersion, databaseExtension
    );
  }

  /**
   * The asset is looked up without a version ("name.ext"), while the app file always carries one
   * ("name-version.ext").
   */
  public static File createOrUpgradeDatabaseFile(final Context context,
                                                 final String assetDatabaseName,
                                                 final String assetDatabaseExtension,
                                                 final String appDatabaseName,
                                                 final int appDatabaseVersion,
                                                 final String appDatabaseExtension) {
    // Clean the older database file versions if they exist in application file
    // directory
    for (int oldAppDatabaseVersion = DATABASE_VERSION;
         oldAppDatabaseVersion < appDatabaseVersion; ++oldAppDatabaseVersion) {
      // For appDatabaseVersion 3, this tries to delete name-1.ext and name-2.ext. For version 1 or
      // lower, the loop body never runs. A file that is missing is simply not deleted.
      try {
        final File oldAppDatabaseFile = new File(
            context.getFilesDir(),
            DatabaseFileProcs.appDatabaseFullName(
                appDatabaseName, oldAppDatabaseVersion, appDatabaseExtension
            )
        );

        // noinspection ResultOfMethodCallIgnored
        oldAppDatabaseFile.delete();
      } catch (Exception ignored) {
      }
    }

    // Create or reuse the new database file in the application file directory:
    // it is created if it does not exist and initialized from the apk file
    final File appDatabaseFile = new File(
        context.getFilesDir(),
        DatabaseFileProcs.appDatabaseFullName(
            appDatabaseName, appDatabaseVersion, appDatabaseExtension
        )
    );

    // Only existence is checked: a file already present is returned without comparing it to the
    // asset.
    if (!appDatabaseFile.exists()) {
      final InputStream apkDatabaseFileInputStream;

      try {
        apkDatabaseFileInputStream = context.getAssets().open(
            assetDatabaseName + "." + assetDatabaseExtension
        );
      } catch (Exception e) {
        throw new RuntimeException(
            "An exception was thrown while opening the apk database file " +
                "input stream."
        );
      }

      Objects.requireNonNull(
          apkDatabaseFileInputStream,
          "The apk database file output stream was null after opening."
      );

      final OutputStream appDatabaseFileOutputStream;

      try {
        appDatabaseFileOutputStream = new FileOutputStream(appDatabaseFile);
      } catch (Exception e) {
        // The asset stream is already open, so it is closed before throwing.
        closeQuietly(apkDatabaseFileInputStream);
        throw new RuntimeException(
            "An exception was thrown while opening the application " +
                "database file output stream."
        );
      }

      try {
        // Copies in 1024-byte chunks and writes only count bytes, because the final read may
        // return fewer.
        final byte[] data = new byte[1024];
        int count;

        while ((count = apkDatabaseFileInputStream.read(data)) != -1) {
          appDatabaseFileOutputStream.write(data, 0, count);
        }
      } catch (Exception e) {
        // The partial copy is deleted so that a later call's exists() check copies again instead
        // of returning a truncated file.
        closeQuietly(appDatabaseFileOutputStream);
        closeQuietly(apkDatabaseFileInputStream);
        // noinspection ResultOfMethodCallIgnored
        appDatabaseFile.delete();
        throw new RuntimeException(
            "An exception was thrown while copying the apk " +
                "database file content to the application database file."
        );
      }

      try {
        appDatabaseFileOutputStream.flush();
      } catch (Exception e) {
        closeQuietly(appDatabaseFileOutputStream);
        closeQuietly(apkDatabaseFileInputStream);
        // noinspection ResultOfMethodCallIgnored
        appDatabaseFile.delete();
        throw new RuntimeException(
            "An exception was thrown while flushing the " +
                "application database file output stream."
        );
      }

      try {
        // If closing the output fails, the file is also deleted, since its contents may not be
        // fully written.
        appDatabaseFileOutputStream.close();
      } catch (Exception e) {
        closeQuietly(apkDatabaseFileInputStream);
        // noinspection ResultOfMethodCallIgnored
        appDatabaseFile.delete();
        throw new RuntimeException(
            "An exception was thrown while closing the " +
                "application database file output stream."
        );
      }

      try {
        // By this point the output was closed successfully, so the copied file is kept even if
        // this close fails.
        apkDatabaseFileInputStream.close();
      } catch (Exception e) {
        throw new RuntimeException(
            "An exception was thrown while closing the apk " +
                "database file input stream."
        );
      }
    }

    // Database file is here
    return appDatabaseFile;
  }
  //</editor-fold>
}
