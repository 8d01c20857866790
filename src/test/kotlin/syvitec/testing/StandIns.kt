package syvitec.testing

import java.io.File

/**
 * Runs the stand-in servers of stubs/ in their own JVM process, as NOTES and the README say they
 * must run, on the address and folder that the build gives the tests (stubs.address, stubs.dir).
 */
object StandIns {
    // The running process is kept in the system properties, which Robolectric's sandboxes and plain
    // tests share, so that any of them can stop what another started.
    private const val RUNNING = "stubs.process"

    /** Starts them on the given data file unless this JVM already has them running. */
    @Synchronized
    fun start(data: String = "stubs/data/sample.json") {
        if (System.getProperties()[RUNNING] != null) return
        val dir = System.getProperty("stubs.dir", "target/stubs")
        val classPath = "target/test-classes:target/classes:" + File("target/test-classpath.txt").readText().trim()
        val p = ProcessBuilder(
            "java", "-cp", classPath,
            "-Dstubs.dir=$dir",
            "-Dstubs.address=" + System.getProperty("stubs.address", "127.0.0.1"),
            "stubs.StubsKt", data
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val log = File(dir, "stubs.log").apply { parentFile.mkdirs() }.printWriter()
        while (true) {
            val line = out.readLine()
            if (line == null) {
                log.close()
                error("the stand-ins stopped before they were ready; see $dir/stubs.log")
            }
            log.println(line)
            if (line == "stubs ready") break
        }
        log.flush()
        Thread { out.forEachLine { log.println(it); log.flush() } }.apply { isDaemon = true }.start()
        System.getProperties()[RUNNING] = p
    }

    /** Sends them a signal: STOP freezes them (connections are taken, never answered), CONT thaws. */
    fun signal(name: String) {
        val p = System.getProperties()[RUNNING] as Process? ?: return
        ProcessBuilder("kill", "-$name", p.pid().toString()).start().waitFor()
    }

    /** Stops them, as when the servers cannot be reached. */
    @Synchronized
    fun stop() {
        val p = System.getProperties().remove(RUNNING) as Process? ?: return
        p.destroy()
        p.waitFor()
    }
}
