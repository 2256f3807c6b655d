/*
 * Process-wide publish/subscribe hub. post pushes any object into one shared PublishRelay, and
 * observe filters that stream by class, so a subscriber receives only events of that type posted
 * after it subscribes.
 */
package kr.pelvara.common.bus;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

public class EventBus {
    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private EventBus() {}

    private final Relay<Object> subject = PublishRelay.create();

    /**
     * Returns the posted events of the given type.
     */
    public <T> Observable<T> observe(Class<T> eventType) {
        return subject.ofType(eventType);
    }

    public void post(Object event) {
        subject.accept(event);
    }
}
