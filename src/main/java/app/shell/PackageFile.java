/*
 * An immutable record of one resource pack; the constructor sets all three fields once and they
 * never change.
 */
package app.shell;

/**
 * A resource pack: its version, download URL and zip path under the files folder.
 */
public final class PackageFile {
    public final int version;
    public final String url;
    public final String zipPath;

    public PackageFile(int version, String url, String zipPath) {
        this.version = version;
        this.url = url;
        this.zipPath = zipPath;
    }
}
