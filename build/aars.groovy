// Runs inside Maven (gmavenplus, phase initialize), after Maven has resolved the test-scope
// dependency graph. Maven resolves AARs (type aar, transitive ones too) but never puts them on a
// class path. For each AAR we unpack it to target/aars/<g>-<a>-<v>/ and then point the resolved
// artifact at its classes.jar with a class-path-enabled handler, so that
// ${project.compileClasspathElements} (javac) and Surefire's test class path both contain it.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile

def unzip(File zip, File dest) {
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def f = new File(dest, e.name)
            if (!f.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { out -> out << zf.getInputStream(e) }
        }
    }
}

def aarRoot = new File(project.build.directory, 'aars')
aarRoot.mkdirs()
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true

def lines = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def classesJar = new File(dir, 'classes.jar')
    if (!dir.isDirectory() || dir.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        unzip(a.file, dir)
    }
    if (!classesJar.isFile()) {           // an AAR without code: give javac an empty jar
        new JarOutputStream(new FileOutputStream(classesJar)).close()
    }
    def extraJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (extraJars) {
        log.warn("AAR ${a} bundles libs/*.jar (${extraJars*.name}); they are NOT on the class path")
    }
    a.artifactHandler = handler
    a.file = classesJar
    lines << "${a.scope}\t${dir.absolutePath}"
}
// order = Maven's resolution order (dependents before dependencies); aapt.sh reads this list
new File(aarRoot, 'aars.txt').text = lines.join('\n') + '\n'
project.addCompileSourceRoot(new File(project.build.directory, 'generated-sources/aapt').absolutePath)
log.info("AARs on class path: ${lines.size()}")

project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').absolutePath)
