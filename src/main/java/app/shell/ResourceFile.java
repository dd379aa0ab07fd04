/*
 * An immutable record passed to downloadFile; the test pairs a local path under game/h5src with
 * the matching remote path under h5src.
 */
package app.shell;

/**
 * A code file to download: shown name, path under the files folder, path on the update host.
 */
public final class ResourceFile {
    public final String name;
    public final String localPath;
    public final String remotePath;

    public ResourceFile(String name, String localPath, String remotePath) {
        this.name = name;
        this.localPath = localPath;
        this.remotePath = remotePath;
    }
}
