package viewproxy;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.async.AsyncClientHandler;
import com.sun.jersey.api.client.async.FutureListener;
import com.sun.jersey.client.proxy.ViewProxy;
import com.sun.jersey.client.proxy.ViewProxyProvider;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Stands in for the view proxy provider that the server's client runtime
 * gives Jersey 1, which has the view SPI but ships no provider; it is
 * registered through META-INF/services. A view of any type reads the response
 * entity as that type, like WebResource's get(type): a ClientResponse view is
 * the response itself, and a status of 300 or more fails.
 */
public class EntityViewProxyProvider implements ViewProxyProvider {
  @Override
  public <T> ViewProxy<T> proxy(Client client, Class<T> type) {
    return new EntityViewProxy<T>();
  }

  private static class EntityViewProxy<T> implements ViewProxy<T> {
    @Override
    public T view(Class<T> type, ClientRequest request, ClientHandler handler) {
      return view(type, handler.handle(request));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T view(T type, ClientRequest request, ClientHandler handler) {
      return view((Class<T>) type.getClass(), handler.handle(request));
    }

    @Override
    public Future<T> asyncView(final Class<T> type, ClientRequest request, AsyncClientHandler handler) {
      final CompletableFuture<T> result = new CompletableFuture<T>();
      handler.handle(request, new FutureListener<ClientResponse>() {
        @Override
        public void onComplete(Future<ClientResponse> response) {
          try {
            result.complete(view(type, response.get()));
          } catch (ExecutionException e) {
            result.completeExceptionally(e.getCause());
          } catch (Throwable t) {
            result.completeExceptionally(t);
          }
        }
      });
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Future<T> asyncView(T type, ClientRequest request, AsyncClientHandler handler) {
      return asyncView((Class<T>) type.getClass(), request, handler);
    }

    @Override
    public T view(Class<T> type, ClientResponse response) {
      if (type == ClientResponse.class) {
        return type.cast(response);
      }
      if (response.getStatus() >= 300) {
        throw new UniformInterfaceException(response);
      }
      return response.getEntity(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T view(T type, ClientResponse response) {
      return view((Class<T>) type.getClass(), response);
    }
  }
}
