select "X" as "row.id" from system_range(1, {count})
