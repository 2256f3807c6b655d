package kr.pelvara.common.bus;

import b.b.i_2;

import com.b.b.b_2;

/**
 * Process-wide event hub; every caller of getInstance shares one subject, so posts reach all
 * current observers.
 */
public class EventBus {
    private static EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private EventBus() {}

    private final b_2<Object> subject = com.b.b.a_2.a();

    /**
     * Returns the posted events of the given type.
     */
    public <T> i_2<T> observe(Class<T> eventType) {
        return subject.b(eventType);
    }

    public void post(Object event) {
        subject.accept(event);
    }
}
