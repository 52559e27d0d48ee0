-- Routines that the tests and the example call on PostgreSQL, named as PostgresDbExecutor calls
-- SCHEMA.PKG.ROUTINE: HR.PAY.ITEMS is hr.pay_items.
CREATE SCHEMA hr;

CREATE TABLE hr.pay_journal (msg text NOT NULL);

-- Set-returning; the quoted upper-case columns show that row keys come back lower-cased.
CREATE FUNCTION hr.pay_items(p_n int) RETURNS TABLE ("ID" int, "NAME" text)
LANGUAGE sql AS $$ SELECT i, 'item ' || i FROM generate_series(1, p_n) AS i $$;

CREATE FUNCTION hr.pay_cursor(p_n int) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE c refcursor;
BEGIN
  OPEN c FOR SELECT i AS "ID" FROM generate_series(1, p_n) AS i;
  RETURN c;
END $$;

CREATE PROCEDURE hr.pay_log(p_msg text) LANGUAGE sql AS $$ INSERT INTO hr.pay_journal VALUES (p_msg) $$;

CREATE PROCEDURE hr.pay_double(p_in int, OUT p_out int) LANGUAGE plpgsql AS $$
BEGIN
  p_out := p_in * 2;
END $$;

CREATE PROCEDURE hr.pay_sleep(p_seconds float8) LANGUAGE sql AS $$ SELECT pg_sleep(p_seconds) $$;

-- Returns a bare record, which "select * from" refuses without a column list.
CREATE FUNCTION hr.pay_pair(p_id int) RETURNS record LANGUAGE sql AS $$ SELECT p_id, p_id * 2 $$;

CREATE FUNCTION hr.pay_check(p_id int) RETURNS int LANGUAGE plpgsql AS $$
BEGIN
  RAISE EXCEPTION 'no item %', p_id;
END $$;
