import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin as a single-file Java program:
 *   java AarTool.java <dir with .aar files> <work dir> <classes dir> <res out dir>
 * For each AAR: the classes of classes.jar and libs/*.jar are merged into <classes dir>
 * (META-INF/*.kotlin_module files get the AAR's name as prefix so that two modules of the same
 * name never overwrite each other; the first copy of a class wins, as on a class path);
 * R.txt, AndroidManifest.xml and res/ go to <work dir>/<aar name>/. Then every res/ is copied to
 * <res out dir>/<aar name>/res with two fixes for Debian's aapt (v1, framework-res of API 29):
 * aapt2's short form <id name="x"/> becomes <item type="id" name="x"/>, and android:lStar
 * (API 31) is dropped. <res out dir>/packages.txt lists the packages that need an R class.
 */
public class AarTool {
  public static void main(String[] args) throws IOException {
    Path aars = Paths.get(args[0]), work = Paths.get(args[1]), classes = Paths.get(args[2]), resOut = Paths.get(args[3]);
    Files.createDirectories(classes);
    Files.createDirectories(resOut);
    List<Path> files;
    try (Stream<Path> s = Files.list(aars)) { files = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : files) unpack(aar, work, classes);
    Pattern pkgRe = Pattern.compile("package=\"([^\"]+)\"");
    Set<String> pkgs = new TreeSet<>();
    int nres = 0;
    for (Path aar : files) {
      Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      Path rtxt = dir.resolve("R.txt"), man = dir.resolve("AndroidManifest.xml"), res = dir.resolve("res");
      if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
        Matcher m = pkgRe.matcher(Files.readString(man));
        if (m.find()) pkgs.add(m.group(1));
      }
      if (Files.isDirectory(res)) { copyRes(res, resOut.resolve(dir.getFileName()).resolve("res")); nres++; }
    }
    Files.write(resOut.resolve("packages.txt"), pkgs);
    System.out.println("AarTool: merged " + files.size() + " AARs into " + classes + "; " + nres + " res dirs, " + pkgs.size() + " R packages");
  }

  static void copyRes(Path from, Path to) throws IOException {
    List<Path> all;
    try (Stream<Path> s = Files.walk(from)) { all = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : all) {
      Path t = to.resolve(from.relativize(f).toString());
      Files.createDirectories(t.getParent());
      if (f.toString().endsWith(".xml")) {
        String x = Files.readString(f);
        x = x.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<id name=\"([^\"]*)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
             .replaceAll("android:lStar=\"[^\"]*\"", "");
        Files.writeString(t, x);
      } else {
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void unpack(Path aar, Path work, Path classes) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = work.resolve(name);
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String en = e.getName();
        if (e.isDirectory()) continue;
        if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
          mergeJar(new ByteArrayInputStream(z.readAllBytes()), classes, name);
        } else if (en.equals("R.txt") || en.equals("AndroidManifest.xml") || en.startsWith("res/")) {
          Path t = dir.resolve(en).normalize();
          if (!t.startsWith(dir)) continue;
          Files.createDirectories(t.getParent());
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void mergeJar(InputStream jar, Path classes, String owner) throws IOException {
    try (ZipInputStream z = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String en = e.getName();
        if (e.isDirectory() || en.endsWith("module-info.class") || en.equals("META-INF/MANIFEST.MF")
            || en.matches("META-INF/[^/]+\\.(SF|DSA|RSA)")) continue;
        if (en.startsWith("META-INF/") && en.endsWith(".kotlin_module"))
          en = "META-INF/" + owner + "__" + en.substring("META-INF/".length());
        Path t = classes.resolve(en).normalize();
        if (!t.startsWith(classes)) continue;
        if (Files.exists(t)) continue;           // first one wins, as on a class path
        Files.createDirectories(t.getParent());
        Files.copy(z, t);
      }
    }
  }
}
