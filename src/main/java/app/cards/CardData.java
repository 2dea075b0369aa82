/*
 * Mutable holder for one card's fields, copied to and from table rows.
 */
package app.cards;

public class CardData {
    public String data;
    public byte[] thumbnail;
    public int reminderType;
    public long schedule;
    public String title;
    public String category;
    public String message;
}
