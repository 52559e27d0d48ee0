/*
 * Parses the non-option words into a CustomExecutionRequest, runs it through DbExecTemplate and
 * prints its rows, out map and update count. On a usage error it prints the message and records
 * exit code 1. Because the class is an ExitCodeGenerator, main hands that code to System.exit
 * through SpringApplication.exit.
 */
package xyz.fenletia.dbexec.example;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionRequest.InArgs;
import xyz.fenletia.dbexec.CustomExecutionRequest.OutParam;
import xyz.fenletia.dbexec.CustomExecutionResult;
import xyz.fenletia.dbexec.spring.DbExecTemplate;

/**
 * Calls one stored routine through the auto-configured DbExecTemplate and prints its result.
 *
 * <p>Arguments: {@code func|proc SCHEMA.PKG.ROUTINE [name=value ...] [out:name=TYPE ...]}. Values
 * are passed untyped, in the order given; an empty value is passed as null. TYPE is a
 * java.sql.JDBCType name. Spring settings (spring.datasource.*, fenletia.dbexec.*) come as --
 * options.
 */
@SpringBootApplication
public class ExampleApplication implements ApplicationRunner, ExitCodeGenerator {

  private static final String USAGE = "usage: func|proc SCHEMA.PKG.ROUTINE [name=value ...] [out:name=TYPE ...]";

  private final DbExecTemplate template;
  /**
   * Stays 0 unless parsing fails; SpringApplication.exit reads it through getExitCode.
   */
  private int exitCode;

  public ExampleApplication(DbExecTemplate template) {
    this.template = template;
  }

  public static void main(String[] args) {
    System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
  }

  @Override
  public void run(ApplicationArguments arguments) {
    List<String> words = arguments.getNonOptionArgs();
    CustomExecutionRequest req;
    try {
      // Fewer than two words, or a first word other than func or proc, is a usage error.
      if (words.size() < 2 || !List.of("func", "proc").contains(words.getFirst())) {
        throw new IllegalArgumentException(USAGE);
      }
      var in = new InArgs();
      var outs = new ArrayList<OutParam>();
      // Words after the routine name; each must have the form name=value.
      for (String word : words.subList(2, words.size())) {
        int eq = word.indexOf('=');
        // eq < 1 rejects both a missing = (indexOf gives -1) and an empty name (=x gives 0).
        if (eq < 1) throw new IllegalArgumentException(USAGE);
        String name = word.substring(0, eq);
        // Only the first = splits the word, so a=b=c gives name a and value b=c.
        String value = word.substring(eq + 1);
        if (name.startsWith("out:")) {
          // out:total=INTEGER gives an OutParam total with the vendor number of JDBCType INTEGER;
          // an unknown type name makes valueOf throw IllegalArgumentException, which is caught
          // below as a usage error.
          outs.add(new OutParam(name.substring(4), JDBCType.valueOf(value).getVendorTypeNumber()));
        } else {
          in.put(name, value.isEmpty() ? null : value);
        }
      }
      // An IllegalArgumentException from building the request, such as func refusing a malformed
      // routine name, is caught and reported like a usage error.
      req = words.getFirst().equals("func")
          ? CustomExecutionRequest.func(words.get(1), in, outs)
          : CustomExecutionRequest.proc(words.get(1), in, outs);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      exitCode = 1;
      return;
    }

    // Failures of the call itself are not caught here and propagate out of run.
    CustomExecutionResult res = template.call(req);
    System.out.println("rows:");
    res.getRows().forEach(row -> System.out.println("  " + row));
    System.out.println("out: " + res.getOut());
    System.out.println("updateCount: " + res.getUpdateCount());
  }

  @Override
  public int getExitCode() {
    return exitCode;
  }
}
