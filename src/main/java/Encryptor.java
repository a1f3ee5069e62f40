// Enciphers the score upload's text with the project's IDEA cipher.
public final class Encryptor {
    public final String encrypt(String text) {
        IdeaCipher cipher = new IdeaCipher();
        cipher.setKey("bomber");
        return cipher.encrypt(text);
    }
}
