// Part of the cloud stand-in (CloudServer): one container's stored data points, as the SDK's
// PUT containers/{id}/data/ bodies bring them, with the pages (start, end, limit, pageFormat) and
// the averages that ContainerService asks for.
package standin.cloud;

import static standin.cloud.CloudServer.array;
import static standin.cloud.CloudServer.date;
import static standin.cloud.CloudServer.iso;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Samples {

    /** The path of each data page and the key its samples travel under. */
    static final Map<String, String> PAGES = Map.of(
            "ambient", "ambientSamples", "connection", "connectionSamples", "battery", "batterySamples",
            "accelerometer", "accelerometerSamples", "errorState", "errorStateSamples");

    /** The sub-pages of the combined page, by the key of their samples. */
    private static final Map<String, String> CONTAINER_PAGES = new LinkedHashMap<>();

    static {
        CONTAINER_PAGES.put("ambientSamples", "ambientPage");
        CONTAINER_PAGES.put("connectionSamples", "connectionDataPage");
        CONTAINER_PAGES.put("accelerometerSamples", "accelerometerPage");
        CONTAINER_PAGES.put("activitySamples", "activityDataPage");
        CONTAINER_PAGES.put("batterySamples", "batteryDataPage");
        CONTAINER_PAGES.put("errorStateSamples", "errorStateDataPage");
    }

    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    Date lastUpdate;

    List<JsonObject> list(String kind) {
        return stored.getOrDefault(kind, new ArrayList<>());
    }

    /** Keeps every sample of the body, stamped with the time it came in. */
    void add(JsonObject body, Date now) {
        for (String kind : CONTAINER_PAGES.keySet()) {
            if (body.has(kind) && body.get(kind).isJsonArray()) {
                for (JsonElement sample : body.getAsJsonArray(kind)) {
                    JsonObject point = sample.getAsJsonObject().deepCopy();
                    date(point.get("timestamp").getAsString());
                    point.addProperty("ingestionTimestamp", iso(now));
                    stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(point);
                    lastUpdate = now;
                }
            }
        }
    }

    /**
     * The samples measured between start and end (either may be open), oldest first. TakeFirst and
     * TakeLast keep the first or last limit of them, TakeEach spreads limit of them evenly from the
     * first to the last; the Ingestion forms order them by the time each came in. A limit of 0 keeps
     * all.
     */
    JsonObject page(String kind, Date start, Date end, int limit, String format) {
        List<JsonObject> inRange = new ArrayList<>();
        for (JsonObject point : list(kind)) {
            Date time = date(point.get("timestamp").getAsString());
            if ((start == null || !time.before(start)) && (end == null || !time.after(end))) {
                inRange.add(point);
            }
        }
        String key = format.endsWith("Ingestion") ? "ingestionTimestamp" : "timestamp";
        inRange.sort(Comparator.comparing(point -> date(point.get(key).getAsString())));
        int total = inRange.size();
        int take = limit <= 0 ? total : Math.min(limit, total);
        List<JsonObject> page = new ArrayList<>();
        switch (format) {
            case "TakeFirst":
            case "TakeFirstIngestion":
                page.addAll(inRange.subList(0, take));
                break;
            case "TakeLast":
            case "TakeLastIngestion":
                page.addAll(inRange.subList(total - take, total));
                break;
            case "TakeEach":
                for (int i = 0; i < take; i++) {
                    page.add(inRange.get(take == 1 ? 0 : i * (total - 1) / (take - 1)));
                }
                break;
            default:
                throw new CloudServer.Refusal(400, "unknown page format " + format);
        }
        JsonObject result = new JsonObject();
        result.add("pageMetadata", metadata(total, page.size(), limit, format, start, end));
        result.add(kind, array(page));
        return result;
    }

    /** GET containers/{id}/data/: one page of each kind. */
    JsonObject containerPage(Date start, Date end, int limit, String format) {
        JsonObject result = new JsonObject();
        int total = 0;
        int inPage = 0;
        for (Map.Entry<String, String> sub : CONTAINER_PAGES.entrySet()) {
            JsonObject page = page(sub.getKey(), start, end, limit, format);
            total += page.getAsJsonObject("pageMetadata").get("totalRecords").getAsInt();
            inPage += page.getAsJsonObject("pageMetadata").get("totalRecordsInPage").getAsInt();
            result.add(sub.getValue(), page);
        }
        result.add("pageMetadata", metadata(total, inPage, limit, format, start, end));
        return result;
    }

    private static JsonObject metadata(int total, int inPage, int limit, String format, Date start, Date end) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("totalRecords", total);
        metadata.addProperty("totalRecordsInPage", inPage);
        metadata.addProperty("limit", limit);
        metadata.addProperty("pageFormat", format);
        if (start != null) {
            metadata.addProperty("pageStart", iso(start));
        }
        if (end != null) {
            metadata.addProperty("pageEnd", iso(end));
        }
        return metadata;
    }

    /**
     * GET containers/{id}/data/average/: the mean, highest and lowest ambient and accelerometer
     * values measured from start (inclusive) to end (exclusive); a kind with no samples there is left
     * out.
     */
    JsonObject averages(Date start, Date end) {
        JsonObject result = new JsonObject();
        List<JsonObject> ambient = within(list("ambientSamples"), start, end);
        if (!ambient.isEmpty()) {
            JsonObject average = new JsonObject();
            summarize(average, ambient, "temperatureC", "TemperatureCSample", "averageTemperatureC");
            summarize(average, ambient, "humidityRH", "HumidityRHSample", "averageHumidityRH");
            result.add("ambientWeightedAverage", average);
        }
        List<JsonObject> accelerometer = within(list("accelerometerSamples"), start, end);
        if (!accelerometer.isEmpty()) {
            JsonObject average = new JsonObject();
            summarize(average, accelerometer, "magnitudeG", "MagnitudeGSample", "averageMagnitudeG");
            result.add("accelerometerWeightedAverage", average);
        }
        return result;
    }

    private static List<JsonObject> within(List<JsonObject> points, Date start, Date end) {
        List<JsonObject> inRange = new ArrayList<>();
        for (JsonObject point : points) {
            Date time = date(point.get("timestamp").getAsString());
            if ((start == null || !time.before(start)) && (end == null || time.before(end))) {
                inRange.add(point);
            }
        }
        return inRange;
    }

    private static void summarize(JsonObject average, List<JsonObject> points, String field, String sample, String mean) {
        JsonObject high = points.get(0);
        JsonObject low = points.get(0);
        double sum = 0;
        for (JsonObject point : points) {
            double value = point.get(field).getAsDouble();
            sum += value;
            high = value > high.get(field).getAsDouble() ? point : high;
            low = value < low.get(field).getAsDouble() ? point : low;
        }
        average.add("high" + sample, genericPoint(high, field));
        average.add("low" + sample, genericPoint(low, field));
        average.addProperty(mean, sum / points.size());
    }

    private static JsonObject genericPoint(JsonObject point, String field) {
        JsonObject generic = new JsonObject();
        generic.add("timestamp", point.get("timestamp"));
        generic.add("sample", point.get(field));
        return generic;
    }
}
