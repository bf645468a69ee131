public class SpriteFrame {
}
