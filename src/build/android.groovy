// Puts the AndroidX AARs on the class path and compiles the app's resources with Debian's aapt:
// each AAR is unpacked once, its classes (classes.jar and libs/*.jar) become the artifact's file,
// aapt makes R for the app and every library package, and Robolectric's test config is written.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def unzip(File archive, File target, Closure keep) {
    new ZipFile(archive).withCloseable { zip ->
        zip.entries().each { entry ->
            if (entry.directory || !keep(entry.name)) return
            def out = new File(target, entry.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(entry) }
        }
    }
}

def buildDir = new File(project.build.directory)
def basedir = project.basedir
def aarRoot = new File(buildDir, 'aars')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = []
def packages = []
project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { artifact ->
    def dir = new File(aarRoot, "${artifact.groupId}_${artifact.artifactId}")
    def classes = new File(dir, 'classes')
    if (!classes.exists()) {
        unzip(artifact.file, dir) { true }
        classes.mkdirs()
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.exists() }.each { jar ->
            unzip(jar, classes) { it.endsWith('.class') || (it.startsWith('META-INF/') && it.endsWith('.kotlin_module')) }
        }
        // aapt 10 knows neither the short id form nor android:lStar.
        new File(dir, 'res').with { if (it.exists()) it.eachFileRecurse { file ->
            if (!file.name.endsWith('.xml')) return
            def text = file.getText('UTF-8')
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                .replaceAll(/\s+android:lStar="[^"]*"/, '')
            if (fixed != text) file.write(fixed, 'UTF-8')
        } }
    }
    artifact.file = classes
    artifact.artifactHandler = handler
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.exists()) resDirs << res
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def genDir = new File(buildDir, 'generated-sources/r')
genDir.mkdirs()
def apk = new File(buildDir, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(basedir, 'src/main/AndroidManifest.xml').path,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-F', apk.path, '-J', genDir.path,
               '-S', new File(basedir, 'src/main/res').path] +
    resDirs.collectMany { ['-S', it.path] } +
    ['-A', new File(basedir, 'src/main/assets').path, '--extra-packages', packages.unique().join(':')]
def process = command.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$errors")
genDir.eachFileRecurse { file ->
    if (file.name != 'R.java') return
    def text = file.getText('UTF-8')
    def matcher = text =~ /public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/
    if (matcher.find() && !text.contains('ColorStateListItem_android_lStar')) {
        file.write(text.replace(matcher.group(0),
            matcher.group(0) + "\n        public static ${matcher.group(1) ?: ''}int ColorStateListItem_android_lStar=${matcher.group(2)};"), 'UTF-8')
    }
}
project.addCompileSourceRoot(genDir.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(basedir, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_merged_assets=${new File(basedir, 'src/main/assets').path}
android_custom_package=com.melratix.xhnfc
"""
