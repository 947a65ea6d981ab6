package dpdl.dpdlLibs.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlLibs.Builtins;

/** The json library (Json, JsonMapper, JsonEncoder) as scripts reach it through import("json"). */
public class JsonScriptTest
{
	/** a bean the script creates by short name and decodes into */
	public static class Person
	{
		private String name;
		private int age;
		private List<String> tags;

		public void setName(String name) { this.name = name; }
		public String getName() { return name; }
		public void setAge(int age) { this.age = age; }
		public int getAge() { return age; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public List<String> getTags() { return tags; }
	}

	@Test
	public void scriptParsesDecodesIntoStructAndBeanAndEncodes() throws Exception
	{
		ProgramRun r = new ProgramRun();
		Files.write(r.dir.resolve("libs/dpdl_class_ref.txt"), (Person.class.getName() + " Person\n").getBytes(),
				StandardOpenOption.APPEND);
		// ' stands for an escaped quote inside the script's string literals
		r.write("t.h", ("import(\"json\")\n"
				+ "object t = json.parse(\"{'a': 1, 'b': [1, 2, {'c': 'x y'}], 'd': true}\", 0)\n"
				+ "object b = t.get(\"b\")\n"
				+ "object c = b.get(2)\n"
				+ "println(\"tree \" + t.size() + \" \" + t.get(\"a\") + \" \" + b.size() + \" \" + c.get(\"c\") + \" \" + t.get(\"d\"))\n"
				+ "struct P {\n"
				+ "  int x = 0\n"
				+ "  string y = \"a\"\n"
				+ "}\n"
				+ "struct P p\n"
				+ "object q = json.decode(\"{'x': 1, 'y': 'two', 'z': 2.5}\", p)\n"
				+ "println(\"struct \" + q.x + \" \" + q.y + \" \" + q.z + \" \" + p.x)\n"
				+ "object big = json.decode(\"{'x': 12345678901, 'y': 1e3}\", p)\n"
				+ "println(\"big \" + big.x + \" \" + big.y)\n"
				+ "object bean = " + Builtins.name("newInstanceCommand") + "(\"Person\")\n"
				+ "object e = json.decode(\"{'name': 'Ann', 'age': 33, 'tags': ['a', 'b']}\", bean)\n"
				+ "println(\"bean \" + e.getName() + \" \" + e.getAge() + \" \" + e.getTags())\n"
				+ "println(\"text \" + json.encode(e))\n"
				+ "println(\"text \" + json.encode(q))\n").replace("'", "\\\""));
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertTrue(r.out, out.contains("\ntree 3 1 3 x y true\n"));
		assertTrue(r.out, out.contains("\nstruct 1 two 2.5 0\nbig 12345678901 1000.0\n"));
		assertTrue(r.out, out.contains("\nbean Ann 33 [a, b]\n"));
		assertTrue(r.out, out.contains("\ntext {\"name\":\"Ann\",\"age\":33,\"tags\":[\"a\",\"b\"]}\n"));
		assertTrue(r.out, out.contains("\ntext {\"name\":\"P\",\"table\":{\"x\":1,\"y\":\"two\",\"z\":2.5}}\n"));
	}

	@Test
	public void escapesReadAsTheirCharactersAndSurviveEncoding() throws Exception
	{
		String text = "{\"q\": \"say \\\"hi\\\"\", \"nl\": \"a\\nb\", \"bs\": \"c:\\\\d\", \"u\": \"\\u0041\\t\","
				+ " \"in\": [\"x\\ry\", {\"k\": \"\\\"}\\\"\"}]}";
		for (int pass = 0; pass < 2; pass++) {
			JsonObject o = (JsonObject) JsonMapper.parseValue(text, 0);
			assertEquals("say \"hi\"", o.get("q").toString());
			assertEquals("a\nb", o.get("nl").toString());
			assertEquals("c:\\d", o.get("bs").toString());
			assertEquals("A\t", o.get("u").toString());
			JsonArray in = (JsonArray) o.get("in");
			assertEquals("x\ry", in.get(0).toString());
			assertEquals("\"}\"", ((JsonObject) in.get(1)).get("k").toString());
			text = new Json().encode(o); // what the encoder writes, the parser reads back
		}
	}

	@Test
	public void mapperLoadsApplicationElementClasses() throws Exception
	{
		List<?> people = (List<?>) new JsonMapper().convert(JsonMapper.parseValue("[{\"name\": \"Ann\"}]", 0),
				ArrayList.class, "java.util.ArrayList<" + Person.class.getName() + ">");
		assertEquals("Ann", ((Person) people.get(0)).getName());
	}

	@Test
	public void malformedTextGivesNull() throws Exception
	{
		assertNull(JsonMapper.parseValue("", 0));
		assertNull(JsonMapper.parseValue("{a: 1}", 0));
		assertNull(JsonMapper.parseValue("{\"a\": \"x", 0));
		assertNull(new Json().decode("{name: 1}", new Person()));
	}
}
