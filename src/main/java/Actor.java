public class Actor extends Entity {
    public Actor() {
    }
}
