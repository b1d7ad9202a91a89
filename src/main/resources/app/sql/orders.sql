select id, customer, amount from orders where {condition} order by {orderitem}
