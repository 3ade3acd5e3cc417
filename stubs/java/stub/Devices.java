// Stand-in for the cloud-device pool and play queue of the game API server: leases devices to callers (by cuid), queues them when none is free.
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lends a fixed pool of devices, each held by at most one cuid at a time. Callers wait in a queue
 * when no device is free, or when others are already waiting. A disconnect passes the freed device
 * straight to the caller at the head of the queue. Every non-private method is synchronized on the
 * instance, so the pool, the queue and the queued app ids change together.
 */
final class Devices {
    private static final class Device {
        final String padCode;
        String cuid, appId, token, sessionId;
        int totalTime;
        long since;

        Device(String padCode) {
            this.padCode = padCode;
        }
    }

    private final List<Device> pool = new ArrayList<>();
    private final LinkedList<String> queue = new LinkedList<>();
    private final Map<String, String> queuedApp = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, Integer> totalTimes;
    private final int port;

    /** totalTimes: play time (s) each app allows, by app id. */
    Devices(int size, Map<String, Integer> totalTimes, int port) {
        for (int n = 1; n <= size; n++) pool.add(new Device(String.format("PAD%04d", n)));
        this.totalTimes = totalTimes;
        this.port = port;
    }

    synchronized Map<String, Object> apply(String cuid, String appId, boolean playQueue) {
        Device d = held(cuid);
        if (d == null && queue.isEmpty()) d = lease(cuid, appId);
        if (d != null) return device(d);
        if (!playQueue) return map("status", 2, "msg", "no free device");
        enqueue(cuid, appId);
        return rank(cuid);
    }

    synchronized Map<String, Object> queueIn(String cuid, String appId) {
        Device d = held(cuid);
        if (d == null && queue.isEmpty()) d = lease(cuid, appId);
        if (d != null) return ranked(d);
        enqueue(cuid, appId);
        return rank(cuid);
    }

    synchronized Map<String, Object> queueInfo(String cuid) {
        Device d = held(cuid);
        if (d != null) return ranked(d);
        if (queue.contains(cuid)) return rank(cuid);
        return map("status", 2, "queueRanking", -1);
    }

    synchronized Map<String, Object> jump(String cuid, int count) {
        int at = queue.indexOf(cuid);
        if (at > 0 && count > 0) {
            queue.remove(at);
            queue.add(Math.max(0, at - count), cuid);
        }
        return queueInfo(cuid);
    }

    synchronized Map<String, Object> exit(String cuid) {
        queue.remove(cuid);
        queuedApp.remove(cuid);
        return map("status", 0);
    }

    /** Gives the device back; the head of the queue gets it at once. */
    synchronized Map<String, Object> disconnect(String cuid, String padCode, String token) {
        for (Device d : pool) {
            if (d.padCode.equals(padCode) && cuid.equals(d.cuid) && d.token.equals(token)) {
                d.cuid = null;
                if (!queue.isEmpty()) {
                    String next = queue.poll();
                    lease(next, queuedApp.remove(next));
                }
                return map("status", 0);
            }
        }
        return map("status", 1, "msg", "device not held by caller");
    }

    private Device held(String cuid) {
        for (Device d : pool) if (cuid.equals(d.cuid)) return d;
        return null;
    }

    private Device lease(String cuid, String appId) {
        for (Device d : pool) {
            if (d.cuid == null) {
                d.cuid = cuid;
                d.appId = appId;
                d.token = UUID.randomUUID().toString();
                d.sessionId = UUID.randomUUID().toString().replace("-", "");
                d.totalTime = totalTimes.getOrDefault(appId, 0);
                d.since = System.currentTimeMillis();
                return d;
            }
        }
        return null;
    }

    private void enqueue(String cuid, String appId) {
        if (!queue.contains(cuid)) queue.add(cuid);
        queuedApp.put(cuid, appId);
    }

    private Map<String, Object> rank(String cuid) {
        int ranking = queue.indexOf(cuid) + 1;
        return map("status", 1, "queueRanking", ranking, "queueWaitTime", ranking * 60,
                "playQueueCount", queue.size(), "supportPlayQueue", true);
    }

    private Map<String, Object> ranked(Device d) {
        Map<String, Object> reply = device(d);
        reply.put("queueRanking", 0);
        return reply;
    }

    /** Device reply: DeviceRequest.parseDevice's fields plus the node list PlaySdkManager.play reads. */
    private Map<String, Object> device(Device d) {
        Integer userId = userIds.get(d.cuid);
        if (userId == null) userIds.put(d.cuid, userId = 10000 + userIds.size());
        String controlCode = "C" + d.padCode, videoCode = "V" + d.padCode;
        return map("status", 0, "padCode", d.padCode, "deviceToken", d.token,
                "usedTime", (int) ((System.currentTimeMillis() - d.since) / 1000), "totalTime", d.totalTime,
                "app", map("demoAdapt", map("GOP", 60, "bitRate", 2000, "compressionType", 1,
                        "maxDescentFrame", 10, "minDescentFrame", 5, "maxFrameRate", 30, "minFrameRate", 15,
                        "picQuality", 2, "resolution", 1, "sound", 1)),
                "sessionId", d.sessionId, "userId", userId,
                "padList", list(map("controlCode", controlCode, "padCode", d.padCode, "padStatus", "1",
                        "padType", "1", "videoCode", videoCode)),
                "controlList", list(map("controlCode", controlCode, "controlInfoList",
                        list(map("controlIp", "127.0.0.1", "controlPort", port)))),
                "videoList", list(map("videoCode", videoCode, "videoInfoList",
                        list(map("videoContext", "/live/" + d.padCode, "videoDomain", "127.0.0.1",
                                "videoPort", port, "videoProtocol", "rtmp")))));
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keyValues.length; k += 2) map.put((String) keyValues[k], keyValues[k + 1]);
        return map;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
