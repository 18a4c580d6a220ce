import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build helper run by exec-maven-plugin as a single-file Java program:
 *   java AppResources.java <AndroidManifest.xml> <R sources out> <resources.ap_ out> <aar-res dir>...
 * (-Dframework.res=... names another framework-res.apk; -Dapp.res=... the app's own res/ dir, which
 * comes first and so wins over the libraries')
 * Runs Debian's aapt (v1) once over the app manifest and every library res/ dir (prepared by
 * AarTool) and writes: the binary resource APK that Robolectric reads through
 * com/android/tools/test_config.properties (android_resource_apk), and non-final R classes for
 * every library package, with the ids of that APK. The app's own R.java is committed with fixed
 * ids, so aapt's one for the manifest package is deleted.
 */
public class AppResources {
  public static void main(String[] args) throws Exception {
    Path manifest = Paths.get(args[0]), rOut = Paths.get(args[1]), apk = Paths.get(args[2]);
    String framework = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk");
    if (!Files.exists(Paths.get(framework)))
      throw new IllegalStateException(framework + " is missing: apt-get install aapt android-framework-res");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
        "-M", manifest.toString(), "-I", framework, "-J", rOut.toString(), "-F", apk.toString()));
    List<Path> resDirs = new ArrayList<>();
    String appRes = System.getProperty("app.res");
    if (appRes != null && Files.isDirectory(Paths.get(appRes))) resDirs.add(Paths.get(appRes));
    Set<String> pkgs = new TreeSet<>();
    for (int i = 3; i < args.length; i++) {
      Path resRoot = Paths.get(args[i]);
      try (Stream<Path> s = Files.list(resRoot)) {
        s.map(d -> d.resolve("res")).filter(Files::isDirectory).sorted().forEach(resDirs::add);
      }
      pkgs.addAll(Files.readAllLines(resRoot.resolve("packages.txt")));
    }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    Files.createDirectories(rOut);
    Files.createDirectories(apk.getParent());
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (m.find()) Files.deleteIfExists(rOut.resolve(m.group(1).replace('.', '/')).resolve("R.java"));
    // android:lStar was dropped (not in API 29's framework-res); androidx.core still reads
    // R.styleable.ColorStateListItem_android_lStar, so alias it to the app attr lStar.
    int n = 0;
    try (Stream<Path> s = Files.walk(rOut)) {
      for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
        String x = Files.readString(r);
        if (x.contains("ColorStateListItem_lStar") && !x.contains("ColorStateListItem_android_lStar")) {
          x = x.replaceFirst("(public static int ColorStateListItem_lStar = (\\d+);)",
              "$1\n        public static int ColorStateListItem_android_lStar = $2;");
          Files.writeString(r, x);
        }
        n++;
      }
    }
    System.out.println("AppResources: " + apk + " and " + n + " library R classes from " + resDirs.size() + " res dirs");
  }
}
