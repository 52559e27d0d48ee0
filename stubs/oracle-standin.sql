-- Stand-in for Oracle Database, which can't be had here: a PostgreSQL database laid out so that Oracle's
-- SCHEMA.PKG.ROUTINE names resolve (database hr, schema pay, routine calc gives hr.pay.calc). The JDBC
-- URL takes escapeSyntaxCallMode=callIfNoReturn so that {call ...} reaches PostgreSQL as CALL.
CREATE DATABASE hr;
\connect hr
CREATE SCHEMA pay;

CREATE FUNCTION pay.calc(p_x int) RETURNS int LANGUAGE sql AS $$ SELECT p_x * 2 $$;

CREATE FUNCTION pay.items(p_n int) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE c refcursor;
BEGIN
  OPEN c FOR SELECT i AS "ID", 'item ' || i AS "NAME" FROM generate_series(1, p_n) AS i;
  RETURN c;
END $$;

CREATE PROCEDURE pay.raise(p_id int, p_by int, OUT p_new int) LANGUAGE plpgsql AS $$
BEGIN
  p_new := p_id * 10 + p_by;
END $$;

CREATE PROCEDURE pay.open_items(p_n int, OUT p_items refcursor) LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_items FOR SELECT i AS "ID" FROM generate_series(1, p_n) AS i;
END $$;
