/*
 * Holds one row of the auto_greeting_messages table: a nullable id, which stays null until the row
 * is inserted and the DAO writes the assigned key back, and the message text.
 */
package kr.pelvara.common.entity;

public class AutoGreetingMessage {

    private Long id;
    private String message;

    public AutoGreetingMessage() {
    }

    public AutoGreetingMessage(Long id, String message) {
        this.id = id;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
