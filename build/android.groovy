// Runs inside Maven (gmavenplus, generate-sources): puts the AARs' classes on the class paths,
// makes the resource apk and the libraries' R classes with Debian's aapt, and checks that aapt's
// ids equal the app's own R.java.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def run(List cmd, File dir) {
    def proc = cmd.execute(null, dir)
    def out = new StringBuilder()
    proc.consumeProcessErrorStream(out)
    proc.consumeProcessOutputStream(out)
    if (proc.waitFor() != 0) throw new IllegalStateException("${cmd[0]} failed:\n$out")
}

def unpack(File zip, File dir) {
    if (new File(dir, '.done').exists()) return
    dir.deleteDir(); dir.mkdirs()
    def zf = new java.util.zip.ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.isDirectory()) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
    new File(dir, '.done').text = ''
}

def resDirs = []
def packages = []
def extra = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    unpack(a.file, dir)
    def rtxt = new File(dir, 'R.txt')
    def res = new File(dir, 'res')
    if (a.scope != 'test' && rtxt.exists() && rtxt.length() > 0 && res.isDirectory()) {
        def copy = new File(target, "aar-res/${a.artifactId}")
        if (!copy.exists()) {
            res.eachFileRecurse { f ->
                if (f.isDirectory()) return
                def rel = res.toPath().relativize(f.toPath()).toString()
                def out = new File(copy, rel)
                out.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) {
                    out.text = f.getText('UTF-8')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/\s+android:lStar="[^"]*"/, '')
                } else {
                    out.bytes = f.bytes
                }
            }
        }
        resDirs << copy
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        lib.file = jar
        extra << lib
    }
}
if (extra) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.artifacts = all
}

def gen = new File(target, 'generated-sources/r')
def appOnly = new File(target, 'r-app')
[gen, appOnly].each { it.deleteDir(); it.mkdirs() }
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
            '-M', "$base/src/main/AndroidManifest.xml",
            '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', "$base/src/main/res"]
run(aapt + ['-J', appOnly.path], base)
def cmd = aapt + ['-J', gen.path, '-F', "$target/resources.ap_"]
resDirs.each { cmd << '-S' << it.path }
cmd << '--extra-packages' << packages.unique().join(':')
run(cmd, base)

// The app's R.java is the first commit's own: aapt's ids for the app's resources must be the same,
// alone and merged with the libraries'.
def ids = { File f ->
    def map = [:]
    def type = null
    f.eachLine { line ->
        def t = line =~ /class (\w+)/
        if (t) type = t[0][1]
        def m = line =~ /public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/
        if (m) map["$type.${m[0][1]}"] = Long.decode(m[0][2])
    }
    map
}
def generated = new File(gen, 'com/selvenia/swiftdrop/R.java')
def mine = ids(new File(base, 'src/main/java/com/selvenia/swiftdrop/R.java'))
def alone = ids(new File(appOnly, 'com/selvenia/swiftdrop/R.java'))
def merged = ids(generated)
def diff = (mine.keySet() + alone.keySet()).findAll { mine[it] != alone[it] || mine[it] != merged[it] }
if (diff) {
    throw new IllegalStateException("aapt's resource ids differ from R.java:\n" +
        diff.collect { "$it: R.java ${mine[it]}, aapt ${alone[it]}, merged ${merged[it]}" }.join('\n'))
}
generated.delete()
project.addCompileSourceRoot(gen.path)

// Robolectric's binary resource mode reads this from the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.selvenia.swiftdrop
"""
new File(target, 'assets').mkdirs()

// The start (stubs/start) runs the app with the test class path.
new File(target, 'classpath.txt').text = project.testClasspathElements.join(File.pathSeparator)
