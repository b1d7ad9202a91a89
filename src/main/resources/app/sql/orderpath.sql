select id, customer as "customer.name", amount from orders where {condition} order by {orderitem}
