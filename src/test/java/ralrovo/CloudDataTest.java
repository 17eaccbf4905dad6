/*
 * Uploads six readings of each of four kinds, half an hour apart, through the SDK's PUT queue to
 * the test cloud server. The paging, sync and averaging tests then read them back and check the
 * results against values traced from that series. Helpers turn the paging callbacks into return
 * values and wait on the main looper until each answer arrives, so no test reads a result before
 * its callback has run.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrovo.AveragingController.AveragingResponse;
import ralrovo.PagingController.PagingCallback;
import ralrovo.PagingController.PagingResponse;
import ralrovo.PagingController.PagingType;

/** Readings uploaded through the PUT queue, then paged, synced and averaged, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataTest extends CloudTestSupport {

    /**
     * Milliseconds in a minute.
     */
    static final long MINUTE = 60_000;
    /** Six readings of each kind, half an hour apart from T0, a whole hour four hours ago. */
    static final long T0 = (System.currentTimeMillis() / (60 * MINUTE) - 4) * 60 * MINUTE;

    /**
     * Set by uploadReadings, which every test calls first.
     */
    Container container;

    /** Queues six readings of each kind (temperature 20 to 25, humidity 40 to 45, 1.0 to 1.5 g) and lets the queue run. */
    void uploadReadings() throws Exception {
        // Reading i, for i from 0 to 5, is at T0 + 30i minutes: temperature 20 + i, humidity 40 +
        // i, battery 95 - i, magnitude 1 + i/10 and error code i.
        signUp();
        container = addContainer();
        PUTQueue queue = sdk.getCloud().getPUTQueue();
        for (int i = 0; i < 6; i++) {
            Date time = new Date(T0 + i * 30 * MINUTE);
            DataPoint.EnvironmentalDataPoint ambient = new DataPoint.EnvironmentalDataPoint();
            ambient.setDate(time);
            ambient.setTemperature(20 + i);
            ambient.setHumidity(40 + i);
            queue.putEnvironmentalDataPoint(ambient, container);
            DataPoint.BatteryDataPoint battery = new DataPoint.BatteryDataPoint();
            battery.setDate(time);
            battery.setBattery(95 - i);
            queue.putBatteryDataPoint(battery, container);
            DataPoint.AccelerometerDataPoint impact = new DataPoint.AccelerometerDataPoint();
            impact.setDate(time);
            impact.setMagnitude(1 + i / 10.0);
            queue.putAccelerometerDataPoint(impact, container);
            DataPoint.ErrorCodeDataPoint error = new DataPoint.ErrorCodeDataPoint();
            error.setDate(time);
            error.setErrorCode((byte) i);
            queue.putErrorStateDataPoint(error, container);
        }
        // Moves the main looper's clock on 30 seconds, so work that the queue posted with a delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Error codes are queued last in each round, so waiting for all six of them is the signal
        // that the upload has finished.
        await("the uploaded readings", () -> server.samples(container.getIdentifier(), "errorStateSamples").size() == 6);
    }

    /**
     * Turns a paging call into its first page; the page's kind comes from the caller's target
     * type, so a mismatch fails with a ClassCastException on assignment.
     */
    static <R extends PagingResponse> R page(Consumer<PagingCallback> call) {
        List<PagingResponse> pages = new ArrayList<>();
        call.accept(new PagingCallback() {
            @Override
            public void onSuccess(PagingResponse response) {
                pages.add(response);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed page fails the test at once rather than leaving the wait to time out.
                throw new AssertionError(t);
            }
        });
        await("the page", () -> !pages.isEmpty());
        @SuppressWarnings("unchecked")
        R page = (R) pages.get(0);
        return page;
    }

    static List<Double> temperatures(PagingController.EnvironmentalPagingResponse page) {
        List<Double> temperatures = new ArrayList<>();
        page.getEnvData().forEach(point -> temperatures.add(point.getTemperature()));
        return temperatures;
    }

    @Test
    public void thePutQueueUploadsQueuedReadings() throws Exception {
        uploadReadings();

        assertEquals(6, server.samples(container.getIdentifier(), "ambientSamples").size());
        // Sample 3 is 20 + 3 = 23°C, and battery sample 5 is 95 - 5 = 90.
        assertEquals(23.0, server.samples(container.getIdentifier(), "ambientSamples").get(3).get("temperatureC").getAsDouble(), 0);
        assertEquals(90, server.samples(container.getIdentifier(), "batterySamples").get(5).get("level").getAsInt());
        assertEquals(6, server.samples(container.getIdentifier(), "accelerometerSamples").size());
        // Nothing is left queued once the uploads have gone out.
        assertTrue(sdk.getCloud().getPUTQueue().getPendingPUTs().isEmpty());
        // A second point for the same container is merged into the entry the first one queued.
        for (int i = 0; i < 2; i++) {
            DataPoint.MovingActivityDataPoint moving = new DataPoint.MovingActivityDataPoint();
            moving.setDate(new Date(T0 + i * 30 * MINUTE));
            moving.setMovingActivityStatus(i);
            sdk.getCloud().getPUTQueue().putMovingDataPoint(moving, container);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Both moving points arrive, as two samples.
        await("the moving readings", () -> server.samples(container.getIdentifier(), "activitySamples").size() == 2);
    }

    @Test
    public void pagingHonoursRangeLimitAndFormatForEachKind() throws Exception {
        uploadReadings();
        PagingController paging = container.getPagingController();
        Date from = new Date(T0 + 30 * MINUTE);
        Date to = new Date(T0 + 90 * MINUTE);

        // FIRST takes the oldest two, 20 and 21; LAST takes the newest two, 24 and 25, still
        // oldest first.
        assertEquals(List.of(20.0, 21.0), temperatures(page(c -> paging.getEnvData(null, null, 2, PagingType.PAGING_TYPE_FIRST, c))));
        assertEquals(List.of(24.0, 25.0), temperatures(page(c -> paging.getEnvData(null, null, 2, PagingType.PAGING_TYPE_LAST, c))));
        PagingController.EnvironmentalPagingResponse spread = page(c -> paging.getEnvData(null, null, 3, PagingType.PAGING_TYPE_DISTRIBUTED, c));
        // Three spread over six readings gives indices 0, 2 and 5: 20, 22 and 25, while the total
        // still counts all six.
        assertEquals(List.of(20.0, 22.0, 25.0), temperatures(spread));
        assertEquals(PagingType.PAGING_TYPE_DISTRIBUTED, spread.getMetadata().getType());
        assertEquals(6, spread.getMetadata().getTotalRecords());
        // From T0+30 to T0+90, both ends included, gives the readings at 30, 60 and 90 minutes:
        // 21, 22 and 23; the limit of 10 is more than there are.
        assertEquals(List.of(21.0, 22.0, 23.0), temperatures(page(c -> paging.getEnvData(from, to, 10, PagingType.PAGING_TYPE_FIRST_INGESTION, c))));

        PagingController.BatteryPagingResponse battery = page(c -> paging.getBatteryData(from, to, 1, PagingType.PAGING_TYPE_LAST, c));
        // The newest battery reading in that range is at 90 minutes, i = 3: 95 - 3 = 92.
        assertEquals(92, battery.getBatteryDataPoints().get(0).getBattery());
        PagingController.AccelerometerPagingResponse impacts = page(c -> paging.getAccelerometerData(null, null, 1, PagingType.PAGING_TYPE_FIRST, c));
        assertEquals(1.0, impacts.getAccelerometerDataPoints().get(0).getMagnitude(), 1e-9);
        PagingController.ErrorCodePagingResponse errors = page(c -> paging.getErrorCodeData(null, null, 6, PagingType.PAGING_TYPE_LAST, c));
        // The six newest error codes come oldest first, so index 5 holds code 5.
        assertEquals(5, errors.getErrorCodeDataPoints().get(5).getErrorCode());
        PagingController.ConnectionPagingResponse connections = page(c -> paging.getConncectionData(null, null, 6, PagingType.PAGING_TYPE_LAST, c));
        // No connection readings were uploaded.
        assertTrue(connections.getConnectionDataPoints().isEmpty());
        PagingController.ContainerPagingResponse all = page(c -> paging.getContainerData(null, null, 1, PagingType.PAGING_TYPE_LAST, c));
        assertEquals(25.0, all.getEnvironmentalPagingResponse().getEnvData().get(0).getTemperature(), 0);
        // 24 = 6 readings × 4 kinds uploaded; the page itself holds the newest, 25°C.
        assertEquals(24, all.getMetadata().getTotalRecords());
    }

    @Test
    public void syncContainerDataTakesTheNewestReadingOfEachKind() throws Exception {
        uploadReadings();

        sdk.getContainerManager().syncContainerData(container.getIdentifier());

        // Error codes are the kind awaited; the other kinds are then checked straight away.
        await("the newest readings", () -> container.getErrorCodeData().size() == 1);
        assertEquals(25.0, container.getEnvironmentalData().get(0).getTemperature(), 0);
        assertEquals(90, container.getBatteryData().get(0).getBattery());
        assertEquals(1.5, container.getAccelerometerData().get(0).getMagnitude(), 1e-9);
        // The newest readings are those of i = 5, at T0+150: 25°C, battery 90 and 1.5 g.
        assertEquals(new Date(T0 + 150 * MINUTE), container.getEnvironmentalData().get(0).getDate());
    }

    @Test
    public void averagesOverARangeAndHourByHour() throws Exception {
        uploadReadings();
        AveragingController averaging = container.getAveragingController();
        // The range ends 30 minutes after the last reading, so all six fall inside.
        Date end = new Date(T0 + 180 * MINUTE);
        List<AveragingResponse> whole = new ArrayList<>();
        List<List<AveragingResponse>> hourly = new ArrayList<>();

        averaging.getAverageData(new Date(T0), end, new AveragingController.AveragingCallback() {
            @Override
            public void onSuccess(AveragingResponse response) {
                whole.add(response);
            }
        });
        averaging.getAverageDataByFilter(new Date(T0), end, AveragingController.AveragingFilter.HOURLY, new AveragingController.AveragingCallbackList() {
            @Override
            public void onSuccess(List<AveragingResponse> responses) {
                hourly.add(responses);
            }
        });

        await("the averages", () -> !whole.isEmpty() && !hourly.isEmpty());
        AveragingController.EnvironmentalAverageResponse ambient = whole.get(0).getEnvironmentalAverageResponse();
        // 22.5 = (20 + 21 + … + 25) / 6 and 42.5 likewise for humidity; the maximum, 25, is at
        // T0+150.
        assertEquals(22.5, ambient.getAverageTemperature(), 1e-9);
        assertEquals(42.5, ambient.getAverageHumidity(), 1e-9);
        assertEquals(25.0, ambient.getMaxTemperature().getSample(), 0);
        assertEquals(new Date(T0 + 150 * MINUTE), ambient.getMaxTemperature().getDate());
        assertEquals(1.0, whole.get(0).getAccelerometerAverageResponse().getMinAcceleration().getSample(), 1e-9);
        // Three hours of two readings each: 20.5, 22.5 and 24.5, the last from 24 and 25.
        assertEquals(3, hourly.get(0).size());
        assertEquals(24.5, hourly.get(0).get(2).getEnvironmentalAverageResponse().getAverageTemperature(), 1e-9);
    }
}
