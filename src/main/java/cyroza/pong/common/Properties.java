package cyroza.pong.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Properties kept in a file: the defaults first, then whatever the file holds.
 */
public abstract class Properties extends java.util.Properties {

  private static final long serialVersionUID = 1L;

  private String fileName;


  public Properties(String fileName) {
    this.fileName = fileName;
    this.createDefaultProperties();
    this.readIn();
  }


  /**
   * Sets every key to its default value.
   */
  public abstract void createDefaultProperties();


  /**
   * Loads the file over the defaults, or writes the defaults out when there is no file.
   */
  public void readIn() {
    File file = new File(fileName);
    if (!file.exists()) {
      this.writeOut();
      return;
    }
    try (FileInputStream in = new FileInputStream(file)) {
      this.load(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * Stores every key to the file.
   */
  public void writeOut() {
    try (FileOutputStream out = new FileOutputStream(fileName)) {
      this.store(out, null);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
