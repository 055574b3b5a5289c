/*
 * Resolves com.google.gerrit.pgm.<first argument> through that loader, builds an instance with its
 * no-argument constructor and calls its public main(String[]) with the remaining arguments. The
 * Integer that main returns becomes the exit status. The context class loader is set first, so
 * Gerrit code that asks the thread for its loader gets the same jars.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts stock Gerrit 2.14 from the jars named in the system property {@code gerrit.classpath}
 * (gerrit-acceptance-framework and bouncycastle; no gerrit.war is served). They are loaded in a
 * URLClassLoader of their own, since Gerrit's secure-store code refuses the JDK's application
 * class loader. Arguments: {@code Init|Daemon <Gerrit's own arguments>}.
 */
public class GerritLauncher {
  public static void main(String[] args) throws Exception {
    String[] jars = System.getProperty("gerrit.classpath").split(File.pathSeparator);
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = new File(jars[i]).toURI().toURL();
    }
    // The parent is the platform loader, so classes on the launcher's own classpath are not seen
    // by Gerrit.
    ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    Class<?> program = loader.loadClass("com.google.gerrit.pgm." + args[0]);
    Method main = program.getMethod("main", String[].class);
    String[] rest = new String[args.length - 1];
    System.arraycopy(args, 1, rest, 0, rest.length);
    int rc = (Integer) main.invoke(program.getDeclaredConstructor().newInstance(), (Object) rest);
    System.exit(rc);
  }
}
