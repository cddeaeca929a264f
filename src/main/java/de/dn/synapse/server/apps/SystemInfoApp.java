/*
 * Shows CPU, physical memory and JVM heap usage, together with the operating system, Java version
 * and uptime, in one window. open builds the widgets and fills them once through refresh. It then
 * schedules refresh every two seconds on the shared scheduler. Each tick runs inside
 * context.access and cancels itself once the session is closed or the window is no longer
 * attached. refresh only writes into the widgets passed to it and reads fresh values from the
 * management beans and Runtime on every call.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.ProgressBar;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Systeminfo: CPU- und Speicherauslastung sowie wichtige Systemdaten des
 * Rechners, auf dem der Synapse-Server läuft. Balken und Texte werden
 * zyklisch aktualisiert, solange das Fenster offen ist.
 */
public final class SystemInfoApp implements OsApp {

    /**
     * Used as both the initial delay and the period, so the first scheduled refresh comes two
     * seconds after the immediate one in open.
     */
    private static final long REFRESH_SECONDS = 2;

    @Override public String id() { return "sysinfo"; }
    @Override public String title() { return "Systeminfo"; }
    @Override public String icon() { return "📊"; }

    @Override
    public Window open(AppContext context) {
        Label cpuText = new Label().testId("sysinfo-cpu-text");
        ProgressBar cpu = new ProgressBar(0).testId("sysinfo-cpu");
        Label memoryText = new Label().testId("sysinfo-memory-text");
        ProgressBar memory = new ProgressBar(0).testId("sysinfo-memory");
        Label heapText = new Label().testId("sysinfo-heap-text");
        ProgressBar heap = new ProgressBar(0).testId("sysinfo-heap");
        Label uptime = new Label().variant("muted").testId("sysinfo-uptime");

        Runnable refresh = () -> refresh(cpuText, cpu, memoryText, memory,
                heapText, heap, uptime);
        // Filled once right away so the window does not show empty bars and labels until the first
        // scheduled tick.
        refresh.run();

        Window window = new Window(title())
                .icon(icon())
                .position(260, 120)
                .size(420, 400)
                .testId("sysinfo-window");

        // One-element array because the task must cancel its own future, which is only assigned
        // once scheduleAtFixedRate returns; cancel(false) lets a refresh already in progress
        // finish.
        ScheduledFuture<?>[] tick = new ScheduledFuture[1];
        tick[0] = context.services().scheduler().scheduleAtFixedRate(() -> {
            if (context.session().isClosed()) {
                tick[0].cancel(false);
                return;
            }
            context.access(() -> {
                if (window.isAttached()) {
                    refresh.run();
                } else {
                    tick[0].cancel(false);
                }
            });
        }, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS);
        // Also stops the task when the app context is disposed, without waiting for a tick to
        // notice the closed session or the detached window.
        context.onDispose(() -> tick[0].cancel(false));
        return window.content(Box.vertical(
                new Label(System.getProperty("os.name") + " "
                        + System.getProperty("os.version")
                        + " (" + System.getProperty("os.arch") + ")")
                        .variant("strong"),
                new Label("Java " + System.getProperty("java.version")
                        + " · " + Runtime.getRuntime()
                        .availableProcessors() + " Prozessorkerne")
                        .variant("muted"),
                new Label("Prozessor").variant("heading"),
                cpuText, cpu,
                new Label("Arbeitsspeicher").variant("heading"),
                memoryText, memory,
                new Label("Synapse-Server (Java-Heap)")
                        .variant("heading"),
                heapText, heap,
                uptime).gap(6).padding(4));
    }

    private static void refresh(Label cpuText, ProgressBar cpu,
            Label memoryText, ProgressBar memory, Label heapText,
            ProgressBar heap, Label uptime) {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // getCpuLoad and the physical memory sizes exist only on this extended interface;
        // otherwise only the load average is shown and the CPU and memory bars are left unchanged.
        if (os instanceof com.sun.management.OperatingSystemMXBean sun) {
            double load = sun.getCpuLoad();
            // getCpuLoad is negative when no value is available, which is shown as 0; a load of
            // 0.237 rounds to 24.
            int percent = load < 0 ? 0 : (int) Math.round(load * 100);
            cpuText.text("Auslastung " + percent + " %");
            cpu.value(percent);

            long total = sun.getTotalMemorySize();
            long used = total - sun.getFreeMemorySize();
            memoryText.text(gigabytes(used) + " von " + gigabytes(total)
                    + " belegt");
            // Integer percent, truncated: 6 GiB used of 16 GiB gives 600 / 16 = 37; a total of 0
            // yields 0 instead of dividing by zero.
            memory.value(total == 0 ? 0 : (int) (used * 100 / total));
        } else {
            cpuText.text("Systemlast " + String.format("%.2f",
                    os.getSystemLoadAverage()));
            memoryText.text("Nicht verfügbar");
        }

        Runtime runtime = Runtime.getRuntime();
        // Heap in use is what the JVM has reserved minus its free part; the bar compares it with
        // maxMemory, the limit the heap may grow to, not with the current reservation.
        long heapUsed = runtime.totalMemory() - runtime.freeMemory();
        heapText.text(megabytes(heapUsed) + " von "
                + megabytes(runtime.maxMemory()));
        heap.value((int) (heapUsed * 100 / runtime.maxMemory()));

        Duration up = Duration.ofMillis(
                ManagementFactory.getRuntimeMXBean().getUptime());
        // toHours does not wrap at a day, so 26 hours, 5 minutes and 3 seconds show as 26:05:03.
        uptime.text(String.format("Server läuft seit %d:%02d:%02d",
                up.toHours(), up.toMinutesPart(), up.toSecondsPart()));
    }

    private static String gigabytes(long bytes) {
        // Binary units with one decimal: 1,610,612,736 bytes is shown as 1.5 GB.
        return String.format("%.1f GB", bytes / 1024.0 / 1024 / 1024);
    }

    private static String megabytes(long bytes) {
        // Integer division truncates: 1,572,864 bytes (1.5 MiB) shows as 1 MB.
        return (bytes / 1024 / 1024) + " MB";
    }
}
