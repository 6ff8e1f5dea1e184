/*
 * Stand-in for the sandbox promotion service of the code's maker, which cannot be had.
 * This one keeps the state of each sandbox in a folder (a file: URL): <key>.properties for its
 * metadata, <key>.tags.properties for its tags, <key>.promoting while it promotes. The
 * repositories are file: URLs too; the sandbox of a key is the folder <key> of the sandbox
 * repository, and promoting copies it into the Maven repository.
 */
package com.atlassian.sandbox.promotion.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

public class FolderSandboxService implements SandboxService {
    private final File folder;

    public FolderSandboxService(String promoterUrl) {
        this.folder = toFile(promoterUrl);
    }

    @Override
    public void storeReleaseMetadata(String key, String sandboxTag, String releaseTag) {
        final Properties tags = load(key + ".tags.properties");
        tags.setProperty(sandboxTag, releaseTag);
        store(key + ".tags.properties", tags);
    }

    @Override
    public Map<String, String> getReleaseTags(String key) {
        final Map<String, String> tags = new TreeMap<>();
        load(key + ".tags.properties").forEach((sandboxTag, releaseTag) -> tags.put((String) sandboxTag, (String) releaseTag));
        return tags;
    }

    @Override
    public Properties getProperties(String key) {
        return load(key + ".properties");
    }

    @Override
    public void setProperty(String key, String name, String value) {
        final Properties properties = getProperties(key);
        properties.setProperty(name, value);
        store(key + ".properties", properties);
    }

    @Override
    public boolean exists(String key, String user, String password, String sandboxRepositoryRootUrl) {
        return new File(toFile(sandboxRepositoryRootUrl), key).isDirectory();
    }

    @Override
    public boolean isPromoting(String key) {
        return new File(folder, key + ".promoting").exists();
    }

    @Override
    public void promote(String key, String user, String password, String sandboxRepositoryUrl, String mavenRepositoryBaseUrl) {
        final File marker = new File(folder, key + ".promoting");
        final Path sandbox = new File(toFile(sandboxRepositoryUrl), key).toPath();
        final Path target = toFile(mavenRepositoryBaseUrl).toPath();
        try {
            Files.createDirectories(folder.toPath());
            Files.write(marker.toPath(), new byte[0]);
            try (Stream<Path> files = Files.walk(sandbox)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    final Path copy = target.resolve(sandbox.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            marker.delete();
        }
    }

    private Properties load(String name) {
        final Properties properties = new Properties();
        final File file = new File(folder, name);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    private void store(String name, Properties properties) {
        try {
            Files.createDirectories(folder.toPath());
            try (OutputStream out = Files.newOutputStream(new File(folder, name).toPath())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File toFile(String url) {
        return new File(URI.create(url));
    }
}
