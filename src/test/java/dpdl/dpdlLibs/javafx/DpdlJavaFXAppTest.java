package dpdl.dpdlLibs.javafx;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.Assume;
import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlLibs.Builtins;

/**
 * A script opens a JavaFX window from the FXML view shipped with DpdlFXMLController, run by the
 * start on the display in DISPLAY (Xvfb in CI; skipped without one). The script itself presses the
 * view's button and types a key into its text field, and its functions answer them.
 */
public class DpdlJavaFXAppTest
{
	/** the script function an object of these classes calls back, taken from its byte field at run time */
	private static String callback(Object owner) throws Exception
	{
		Field f = owner.getClass().getDeclaredField("callbackNameBytes");
		f.setAccessible(true);
		return new String((byte[]) f.get(owner));
	}

	@Test
	public void scriptWindowFromFxmlAnswersButtonAndKey() throws Exception
	{
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
		ProgramRun r = new ProgramRun();
		r.jvmArgs.add("-Dprism.order=sw");
		// the script makes its key event from these two classes, registered by short name
		Path refs = r.dir.resolve("libs/dpdl_class_ref.txt");
		String shipped = new String(Files.readAllBytes(refs)).trim();
		r.write("libs/dpdl_class_ref.txt", shipped
				+ "\njavafx.scene.input.KeyEvent KeyEvent\njavafx.scene.input.KeyCode KeyCode\n");
		r.write("t.h", ("func START_FUNC(object stage)\n"
				+ "  object fxml = CLASS(\"DpdlFXMLController\")\n"
				+ "  object root = fxml.load()\n"
				+ "  object scene = NEW(\"Scene\", root)\n"
				+ "  stage.setScene(scene)\n"
				+ "  stage.show()\n"
				+ "  println(\"> showing \" + stage.isShowing())\n"
				+ "  object field = root.lookup(\"#nameField\")\n"
				+ "  field.setText(\"Ann\")\n"
				+ "  object keys = NEW(\"KeyEventHandler\")\n"
				+ "  field.setOnKeyPressed(keys)\n"
				+ "  object button = root.lookup(\"#submitButton\")\n"
				+ "  button.fire()\n"
				+ "  object ke = CLASS(\"KeyEvent\")\n"
				+ "  object kc = CLASS(\"KeyCode\")\n"
				+ "  object code = kc.valueOf(\"B\")\n"
				+ "  object press = NEW(\"KeyEvent\", ke.KEY_PRESSED, \"b\", \"b\", code, false, false, false, false)\n"
				+ "  field.fireEvent(press)\n"
				+ "  exit(0)\n"
				+ "end\n"
				+ "func BUTTON_FUNC(object event)\n"
				+ "  object button = event.getSource()\n"
				+ "  object scene = button.getScene()\n"
				+ "  object label = scene.lookup(\"#label\")\n"
				+ "  object field = scene.lookup(\"#nameField\")\n"
				+ "  label.setText(\"Hello \" + field.getText())\n"
				+ "  println(\"> label \" + label.getText())\n"
				+ "end\n"
				+ "func KEY_FUNC(object event)\n"
				+ "  println(\"> key \" + event.getCode())\n"
				+ "end\n"
				+ "object app = NEW(\"DpdlJavaFXApp\")\n"
				+ "app.initApp()\n")
				.replace("NEW(", Builtins.name("newInstanceCommand") + "(").replace("CLASS(", Builtins.name("classCommand") + "(")
				.replace("START_FUNC", callback(new DpdlJavaFXApp())).replace("BUTTON_FUNC", callback(new DpdlFXMLController()))
				.replace("KEY_FUNC", callback(new KeyEventHandler())));
		r.run(null, "t.h");
		String marked = r.scriptOut().lines().filter(l -> l.startsWith("> ")).collect(Collectors.joining("\n"));
		assertEquals(r.out, "> showing true\n> label Hello Ann\n> key B", marked);
		assertEquals(r.out, 0, r.exit);
	}
}
