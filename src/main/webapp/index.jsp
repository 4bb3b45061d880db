<% response.sendRedirect(request.getContextPath() + "/Login.do"); %>
