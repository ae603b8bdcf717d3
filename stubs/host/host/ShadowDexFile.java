/*
 * Host stand-in, not part of the app: under Robolectric there is no dex file, so
 * dalvik.system.DexFile(packageCodePath).entries() cannot list the app's classes. This shadow
 * lists the classes of the class-path folder that holds the application class, as the dex of an
 * installed app would list them, for JavascriptReflectionController.
 */
package host;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        String resource = application.getClass().getName().replace('.', '/') + ".class";
        URL url = application.getClass().getClassLoader().getResource(resource);
        Path root;
        try {
            root = Paths.get(url.toURI()).getParent();
        } catch (URISyntaxException | RuntimeException e) {
            throw new IOException("no class folder for " + resource, e);
        }
        for (int i = 0; i < application.getClass().getName().split("\\.").length - 1; i++) {
            root = root.getParent();
        }
        final Path base = root;
        try (Stream<Path> files = Files.walk(base)) {
            List<String> names = files
                    .filter(p -> p.toString().endsWith(".class"))
                    .map(p -> base.relativize(p).toString())
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace(File.separatorChar, '.'))
                    .sorted()
                    .collect(Collectors.toList());
            return Collections.enumeration(names);
        }
    }
}
