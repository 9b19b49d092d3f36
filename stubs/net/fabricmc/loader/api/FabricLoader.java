// Stand-in for Fabric Loader's FabricLoader (not served here): gives the server folder's config/.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** config/ under the working directory, which is the server folder. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
